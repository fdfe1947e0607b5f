// The container's native AWNotificationManager plugin (res/xml/config.xml): AWNotificationManager.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWNotificationManager', action, args || []);
    }
};
