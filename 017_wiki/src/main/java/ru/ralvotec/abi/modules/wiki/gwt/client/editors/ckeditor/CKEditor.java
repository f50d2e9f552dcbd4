/*
 * Wraps a plain text area that is swapped for a CKEditor instance once the library script has
 * loaded and the area is attached to the page. While no instance exists, the value is held in a
 * pending field; once one exists, the value lives in the instance, and setValue and getValue route
 * to whichever holds it. Detaching copies the instance's text back into the pending field and
 * destroys the instance, and the next attach pushes that text into a fresh one. All instances
 * share one library handle in a static field, filled either when the class loads or by the
 * script's load callback.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.editors.ckeditor;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;

import java.util.UUID;

import ru.ralvotec.abi.modules.wiki.gwt.client.editors.Editor;

public class CKEditor implements Editor {
    /**
     * Widget returned by asWidget; its element id and name are both the random id, which is how
     * replace() finds it.
     */
    private final TextAreaExt text;
    /**
     * Null until the attach poll replaces the text area, and null again after detach; getValue and
     * setValue test it to decide where the value goes.
     */
    protected CKEditorJS.Editor editor;

    private class TextAreaExt extends TextArea implements RequiresResize {

        @Override
        public void onResize() {
        }
    }

    /**
     * Random per instance, so several editors on one page each target their own element.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Holds the value while no editor instance exists; cleared once it has been pushed into a new
     * instance.
     */
    private String setAfterLoadData;


    static {
        // If the page already has CKEDITOR, it is reused; otherwise the base path global is
        // injected before ckeditor.js so it already exists when that script runs.
        if (CKEditorJS.libraryReady())
            CKEDITOR = CKEditorJS.getCKEditor();
        else {
            ScriptInjector.fromString("var CKEDITOR_BASEPATH ='/" + GWT.getModuleName() + "/ckeditor/'").setWindow(ScriptInjector.TOP_WINDOW).setRemoveTag(false).inject();
            // Both tags go into the top window and stay in the DOM. Success fills CKEDITOR, which
            // the attach poll waits on; on failure CKEDITOR stays null and an attached editor
            // keeps polling.
            ScriptInjector.fromUrl(GWT.getModuleBaseForStaticFiles() + "ckeditor/ckeditor.js").setWindow(ScriptInjector.TOP_WINDOW).setRemoveTag(false).setCallback(new Callback<Void, Exception>() {
                @Override
                public void onFailure(Exception reason) {
                }

                @Override
                public void onSuccess(Void result) {
                    CKEDITOR = CKEditorJS.getCKEditor();
                }
            }).inject();
        }
    }

    static CKEditorJS CKEDITOR;

    public CKEditor() {
        text = new TextAreaExt() {
            {
                setName(CKEditor.this.id);
                getElement().setId(CKEditor.this.id);
                setHeight("");
            }

            @Override
            public void onResize() {
                if (CKEditor.this.editor != null) {
                    try {
                        // Reads inline sizes such as "300px" as 300; an unset size ("") or one in
                        // other units such as "50%" makes parseInt throw, and the resize is
                        // skipped.
                        int height = Integer.parseInt(CKEditor.this.text.getElement().getStyle().getHeight().replace("px", ""));
                        int width = Integer.parseInt(CKEditor.this.text.getElement().getStyle().getWidth().replace("px", ""));
                        CKEditor.this.editor.resize(width, height, false, false);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            protected void onAttach() {
                super.onAttach();
                // Poll until the CKEditor library has been loaded, then replace the text area with the editor.
                Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
                    @Override
                    public boolean execute() {
                        // A poll left from an earlier attach stops once the area is detached or
                        // already replaced; each attach replaces it once.
                        if (!isAttached() || CKEditor.this.editor != null) {
                            return false;
                        }
                        if (CKEDITOR != null) {
                            CKEditorJS.Config config = new CKEditorJS.Config();
                            config.language = "ru";
                            config.extraPlugins = "xml,ajax,extlink,wiki";
                            config.removePlugins = "elementspath,resize,link";
                            config.isResizeEnabled = true;
                            config.disableNativeSpellChecker = false;
                            config.isAutoGrowOnStartup = false;
                            config.filebrowserImageBrowseUrl = "/imagegallery";
                            // CKEditor builds the upload form itself, so the token for the server's CSRF
                            // check goes into its address
                            String uploadUrl = "/upload/files?_csrf=" + Cookies.getCookie("XSRF-TOKEN");
                            config.filebrowserUploadUrl = uploadUrl;
                            config.filebrowserImageUploadUrl = uploadUrl;
                            config.linkShowAdvancedTab = false;
                            config.linkShowTargetTab = false;

                            // Swaps the text area found by id for the editor; a value set before
                            // loading is then pushed into the new instance.
                            CKEditor.this.editor = CKEDITOR.replace(CKEditor.this.id, config);
                            if (!Strings.isNullOrEmpty(CKEditor.this.setAfterLoadData)) {
                                CKEditor.this.setValue(CKEditor.this.setAfterLoadData);
                                CKEditor.this.setAfterLoadData = null;
                            }
                            return false;
                        }
                        // Library not loaded yet: poll again after 200 ms.
                        return true;
                    }
                }, 200);
            }

            @Override
            protected void onDetach() {
                // The editor instance is bound to this element; keep its text and drop it so the
                // next attach can replace the text area again.
                if (CKEditor.this.editor != null) {
                    CKEditor.this.setAfterLoadData = CKEditor.this.editor.getData();
                    destroyEditor(CKEditor.this.editor);
                    CKEditor.this.editor = null;
                }
                super.onDetach();
            }
        };

    }

    /**
     * Calls destroy() on the JavaScript instance directly, since CKEditorJS.Editor declares no
     * such method.
     */
    private static native void destroyEditor(CKEditorJS.Editor ed) /*-{
        ed.destroy();
    }-*/;

    @Override
    public Widget asWidget() {
        return text;
    }

    @Override
    public String getValue() {
        // Before the first load or after a detach this returns the pending value, which may be
        // null.
        if (editor != null)
            return editor.getData();
        else
            return setAfterLoadData;
    }

    @Override
    public void setValue(String value) {
        // Without an instance the value is kept for the next replace; a null or empty value is not
        // pushed then, so the editor starts with its own empty content.
        if (editor != null)
            editor.setData(value);
        else
            setAfterLoadData = value;
    }
}
