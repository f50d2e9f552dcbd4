package ru.ralvotec.rest.gwt.client;

public class ThrowableJsniHelper {

    /**
     * Redefines message as a configurable property on the JavaScript object; non-object values are
     * left untouched.
     */
    public static native void setMessage(Throwable throwable, String message)  /*-{
        if (typeof throwable === 'object') {
            $wnd.Object.defineProperties(throwable, { message: {configurable: true, value: message} });
        }
    }-*/;

}
