// The container's native AWShake plugin (res/xml/config.xml): AWShake.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWShake', action, args || []);
    }
};
