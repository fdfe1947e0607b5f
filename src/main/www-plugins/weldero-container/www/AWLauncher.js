// The container's native AWLauncher plugin (res/xml/config.xml): AWLauncher.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWLauncher', action, args || []);
    }
};
