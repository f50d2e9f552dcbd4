/*
 * Project globals, injected into the top window by ru.ralvotec.js.global.JsGlobalEntryPoint.
 * ssk.Window is used from GWT through ru.ralvotec.js.global.ssk.JsWindow; the two subfilter caches from
 * StimateGrid's native code.
 */
(function (window) {
    var ssk = window.ssk || (window.ssk = {});

    ssk.Window = ssk.Window || {
        /** Brings the browser window (tab) of the application to the front. */
        focus: function () {
            window.focus();
        }
    };

    /* The grids' subfilter caches: StimateGrid switches both on and off. */
    function subfilterCache() {
        return {
            enabled: true,
            enable: function () { this.enabled = true; },
            disable: function () { this.enabled = false; }
        };
    }
    window.expensiveSubfilterCache = window.expensiveSubfilterCache || subfilterCache();
    window.subfilterColCache = window.subfilterColCache || subfilterCache();
})(window);
