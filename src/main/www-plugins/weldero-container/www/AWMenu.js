// The container's native AWMenu plugin (res/xml/config.xml): AWMenu.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWMenu', action, args || []);
    }
};
