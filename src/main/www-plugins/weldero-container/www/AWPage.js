// The container's native AWPage plugin (res/xml/config.xml): AWPage.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWPage', action, args || []);
    }
};
