// The container's native AWMobileFileSystem plugin (res/xml/config.xml): AWMobileFileSystem.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWMobileFileSystem', action, args || []);
    }
};
