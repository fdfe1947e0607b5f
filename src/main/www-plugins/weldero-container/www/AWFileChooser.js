// The container's native AWFileChooser plugin (res/xml/config.xml): AWFileChooser.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWFileChooser', action, args || []);
    }
};
