// The container's native AWRealm plugin (res/xml/config.xml): AWRealm.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWRealm', action, args || []);
    }
};
