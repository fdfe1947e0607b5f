// The container's native AWCache plugin (res/xml/config.xml): AWCache.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWCache', action, args || []);
    }
};
