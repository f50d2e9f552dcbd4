/*
 * Project globals, injected into the top window by ru.ralvotec.js.global.JsGlobalEntryPoint.
 * ssk.Window is used from GWT through ru.ralvotec.js.global.ssk.JsWindow.
 */
(function (window) {
    var ssk = window.ssk || (window.ssk = {});

    ssk.Window = ssk.Window || {
        /** Brings the browser window (tab) of the application to the front. */
        focus: function () {
            window.focus();
        }
    };
})(window);
