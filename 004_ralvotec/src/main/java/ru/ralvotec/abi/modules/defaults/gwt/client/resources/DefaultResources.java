/*
 * Bundles this module's stylesheet and icons as a GWT ClientBundle. Each method maps to a file
 * through @Source, and GWT.create generates the implementation at compile time. The stylesheet is
 * injected into the page as soon as the interface is initialized, so callers can use the CSS class
 * names from css() without injecting it themselves.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface DefaultResources extends ClientBundle {
    /**
     * This is the shared bundle instance, built through GWT deferred binding.
     */
    DefaultResources INSTANCE = GWT.create(DefaultResources.class);

    /**
     * Interface fields are static final, so this array initializer runs ensureInjected during
     * interface initialization. Holding the boolean result in an array is only a way to trigger
     * that call.
     */
    boolean[] _injected = {INSTANCE.css().ensureInjected()};

    @Source("defaults.css")
    DefaultsCss css();

    /**
     * The method name logout and the file key.gif differ, and callers must use the method name.
     */
    @Source("key.gif")
    ImageResource logout();

    @Source ("icon-error.gif")
    ImageResource iconError();

    @Source ("icon-info.gif")
    ImageResource iconInfo();

    @Source ("icon-question.gif")
    ImageResource iconQuestion();

    @Source ("icon-warning.gif")
    ImageResource iconWarning();

    @Source("iconInfo16.gif")
    ImageResource iconInfoSmall();

    @Source("excel.png")
    ImageResource iconExcel();

    @Source("print.png")
    ImageResource iconPrint();

    @Source("execute.png")
    ImageResource iconExecute();

    @Source("save.png")
    ImageResource iconSave();

    @Source("saveCancel.png")
    ImageResource iconCancel();

    @Source("sync.png")
    ImageResource sync();

    @Source("remove.png")
    ImageResource remove();

    @Source("1425583442_document_signature.png")
    ImageResource iconSignature();

    @Source("iconCard.png")
    ImageResource iconCard();

    @Source("iconNewWindow.png")
    ImageResource iconNewWindow();

    @Source("newDocument.png")
    ImageResource newDocument();

    @Source("linkDocument.png")
    ImageResource linkDocument();

    @Source("databaseDelete.png")
    ImageResource databaseDelete();

    @Source("databaseSave.png")
    ImageResource databaseSave();

    @Source("databaseSaveAnimated.gif")
    ImageResource databaseSaveAnimated();

    @Source("1492093294_file-upload.png")
    ImageResource upload();

    @Source("hierarchy.png")
    ImageResource hierarchy();

    /**
     * These four icons are for first, previous, next and last selection.
     */
    @Source("selectFirstIcon.png")
    ImageResource selectFirstIcon();

    @Source("selectPrevIcon.png")
    ImageResource selectPrevIcon();

    @Source("selectNextIcon.png")
    ImageResource selectNextIcon();

    @Source("selectLastIcon.png")
    ImageResource selectLastIcon();

    /**
     * Each method returns the name GWT assigns to the matching class selector in defaults.css.
     * GWT's strict CSS checking fails the compile if that selector is missing.
     */
    interface DefaultsCss extends CssResource {
        String iconInfo();

        String iconInfoSmall();

        String iconInfoSmallOver();
    }
}
