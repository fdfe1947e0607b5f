// The container's native AWAppManager plugin (res/xml/config.xml): AWAppManager.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWAppManager', action, args || []);
    }
};
