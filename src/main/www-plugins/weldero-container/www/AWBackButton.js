// The container's native AWBackButton plugin (res/xml/config.xml): AWBackButton.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWBackButton', action, args || []);
    }
};
