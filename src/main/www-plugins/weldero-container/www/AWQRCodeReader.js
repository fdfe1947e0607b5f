// The container's native AWQRCodeReader plugin (res/xml/config.xml): AWQRCodeReader.exec(action, args, success, error).
var exec = require('cordova/exec');

module.exports = {
    exec: function (action, args, success, error) {
        exec(success, error, 'AWQRCodeReader', action, args || []);
    }
};
