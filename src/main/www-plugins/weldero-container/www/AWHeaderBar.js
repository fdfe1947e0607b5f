// The container's native AWHeaderBar plugin (res/xml/config.xml): AWHeaderBar.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWHeaderBar', action, args || []);
    }
};
