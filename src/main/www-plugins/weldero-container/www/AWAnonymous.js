// The container's native AWAnonymous plugin (res/xml/config.xml): AWAnonymous.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWAnonymous', action, args || []);
    }
};
