// The container's native AWSharedDocumentProvider plugin (res/xml/config.xml): AWSharedDocumentProvider.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWSharedDocumentProvider', action, args || []);
    }
};
