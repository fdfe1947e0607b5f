// The container's native AWSecureStorage plugin (res/xml/config.xml): AWSecureStorage.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWSecureStorage', action, args || []);
    }
};
