// The container's native AWFinder plugin (res/xml/config.xml): AWFinder.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWFinder', action, args || []);
    }
};
