/*
 * The container's JS library, loaded by a web app after cordova.js. Once Cordova is ready it holds each of the
 * container's native plugins (the modules that cordova_plugins.js lists) under its service name:
 * AW.AWPage.exec('setPageUrl', ['page2.html'], success, error). AW.ready(fn) runs fn then.
 */
(function (window, document) {
    var names = ['AWAnonymous', 'AWAppManager', 'AWAuth', 'AWBackButton', 'AWCache', 'AWComponent', 'AWFileChooser',
        'AWFinder', 'AWHeaderBar', 'AWLauncher', 'AWMenu', 'AWMobileFileSystem', 'AWNotificationManager', 'AWPage',
        'AWQRCodeReader', 'AWRealm', 'AWSecureStorage', 'AWShake', 'AWSharedDocumentProvider'];
    var AW = window.AW = window.AW || {};

    AW.ready = function (fn) {
        document.addEventListener('deviceready', fn, false);
    };
    AW.ready(function () {
        for (var i = 0; i < names.length; i++) {
            AW[names[i]] = window.cordova.require('weldero-container.' + names[i]);
        }
    });
})(window, document);
