/*
 * Maps the global CKEDITOR object, its option object and its editor instances to Java through
 * JsInterop, so the wrapper can call them with types. The outer type stands for the library object
 * itself and is obtained by reading the window global once the script is present. Config becomes a
 * plain JavaScript object whose fields are set as properties before it is passed to replace.
 * Editor stands for a created instance and is used to read, write and resize its content.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.editors.ckeditor;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

@JsType(namespace = JsPackage.GLOBAL)
public class CKEditorJS {
    @JsProperty
    public native String getVersion();

    @JsMethod
    public native Editor replace(String domId);

    @JsMethod
    public native Editor replace(String domId, Config config);

    @JsMethod
    public native Editor resize(String domId, Config config);

    /**
     * $wnd is the host page's window, where the injected script defines CKEDITOR; this is true
     * only after that script has run.
     */
    public static native boolean libraryReady()  /*-{
        return typeof $wnd.CKEDITOR !== 'undefined';
    }-*/;

    public static native CKEditorJS getCKEditor() /*-{
        return $wnd.CKEDITOR;
    }-*/;


    /**
     * Being native with name Object, new Config() creates an empty plain object, and fields never
     * assigned are not set on it.
     */
    @JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
    public static class Config {
        @JsProperty
        public boolean allowedContent;
        @JsProperty
        public String baseHref;
        @JsProperty
        public String contentsLanguage;
        @JsProperty
        public boolean disableNativeSpellChecker;
        @JsProperty
        public String extraPlugins;
        @JsProperty
        public String filebrowserBrowseUrl;
        @JsProperty
        public String filebrowserImageBrowseLinkUrl;
        @JsProperty
        public String imageUploadUrl;
        @JsProperty
        public String language;
        @JsProperty
        public String plugins;
        @JsProperty
        public String removePlugins;
        /**
         * The option keys contain underscores, so the JavaScript name is given explicitly and
         * differs from the Java field name.
         */
        @JsProperty(name = "autoGrow_onStartup")
        public boolean isAutoGrowOnStartup;
        @JsProperty(name = "resize_enabled")
        public boolean isResizeEnabled;
        @JsProperty
        public String height;
        @JsProperty
        public String filebrowserImageBrowseUrl;
        @JsProperty
        public String filebrowserUploadUrl;
        @JsProperty
        public String filebrowserImageUploadUrl;
        @JsProperty
        public boolean linkShowAdvancedTab;
        @JsProperty
        public boolean linkShowTargetTab;
    }

    @JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
    public static class Editor {
        @JsMethod
        public native String getData();

        @JsMethod
        public native void setData(String data);

        @JsMethod
        public native void resize(int width, int height, boolean nozLess, boolean notOriginal);
    }


}
