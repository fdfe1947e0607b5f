// The container's native AWComponent plugin (res/xml/config.xml): AWComponent.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWComponent', action, args || []);
    }
};
