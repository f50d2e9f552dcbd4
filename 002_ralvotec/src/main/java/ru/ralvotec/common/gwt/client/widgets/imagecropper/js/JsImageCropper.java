/*
 * JsInterop bindings to the cropper script: create calls the global cropbox function with a plain
 * options object, and the zoom and export methods are then called by name on the object it
 * returns.
 */
package ru.ralvotec.common.gwt.client.widgets.imagecropper.js;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

/**
 * Mapped to the global Object type, so a value returned by cropbox is taken as this type without a
 * class check.
 */
@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class JsImageCropper {
    @JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
    public static class JsImageCropperOptions {
        @JsProperty
        public String imageBox;
        @JsProperty
        public String thumbBox;
        @JsProperty
        public String spinner;
        @JsProperty
        public String imgSrc;
    }

    @JsMethod
    public native String zoomIn();

    @JsMethod
    public native String zoomOut();

    @JsMethod
    public native String getBase64();

    @JsMethod
    public native String getDataURL();

    @JsMethod(namespace = JsPackage.GLOBAL, name = "cropbox")
    public static native JsImageCropper create(JsImageCropperOptions options);
}
