// The container's native AWAuth plugin (res/xml/config.xml): AWAuth.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWAuth', action, args || []);
    }
};
