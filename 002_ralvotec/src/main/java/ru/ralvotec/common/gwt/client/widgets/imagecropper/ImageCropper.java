/*
 * Wraps a JavaScript image cropper in a GWT widget: the constructor builds a div holding a thumb
 * box div and a spinner div, and setImage then starts the script cropper on those elements by CSS
 * class selector. Until setImage has been called, the getters return null, isReady is false and
 * zooming does nothing. After that, each call goes to the script object kept in jsImageCropper.
 */
package ru.ralvotec.common.gwt.client.widgets.imagecropper;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.dom.client.Document;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.common.gwt.client.widgets.imagecropper.js.JsImageCropper;

public class ImageCropper extends Widget {
    private static final ImageCropperClientBundle.ImageCropperStyle  CSS;

    static {
        ScriptInjector.fromString(ImageCropperClientBundle.INSTANCE.imageCropperJs().getText())
                      .setWindow(ScriptInjector.TOP_WINDOW)
                      .setRemoveTag(false)
                      .inject();
        ImageCropperClientBundle.INSTANCE.style().ensureInjected();
        CSS = ImageCropperClientBundle.INSTANCE.style();
    }

    /**
     * Null until setImage is called; each later setImage replaces it with a new script cropper.
     */
    private JsImageCropper jsImageCropper;

    public ImageCropper() {
        setElement(Document.get().createDivElement());
        getElement().setClassName(CSS.imageBox());
        getElement().setInnerSafeHtml(((Template) GWT.create(Template.class)).render(CSS.thumbBox(),
                                                                                     CSS.spinner()));
    }

    private static JsImageCropper createJsImageCropper(final String imageBoxSelector,
                                                       final String thumbBoxSelector,
                                                       final String spinnerSelector,
                                                       final String imageBase64) {
        JsImageCropper.JsImageCropperOptions options = new JsImageCropper.JsImageCropperOptions();
        options.imageBox = imageBoxSelector;
        options.thumbBox = thumbBoxSelector;
        options.spinner = spinnerSelector;
        options.imgSrc = imageBase64;
        return JsImageCropper.create(options);
    }

    /**
     * Wraps the cropper's data URL in a new Image on every call.
     */
    public Image getCroppedImg() {
        return jsImageCropper != null ? new Image(jsImageCropper.getDataURL())
                                      : null;
    }

    public String getCroppedImgBase64() {
        return jsImageCropper != null ? jsImageCropper.getBase64()
                                      : null;
    }

    public boolean isReady() {
        return jsImageCropper != null;
    }

    /**
     * Hands the script class selectors rather than elements, so the boxes are found by class; the
     * given string becomes the image source.
     */
    public final void setImage(final String base64) {
        this.jsImageCropper = createJsImageCropper(getSelector(CSS.imageBox()),
                                                   getSelector(CSS.thumbBox()),
                                                   getSelector(CSS.spinner()),
                                                   base64);
    }

    public void zoomIn() {
        if (this.jsImageCropper != null) {
            this.jsImageCropper.zoomIn();
        }
    }

    public void zoomOut() {
        if (this.jsImageCropper != null) {
            this.jsImageCropper.zoomOut();
        }
    }

    /**
     * Turns a CssResource class name into a class selector, so "box" becomes ".box".
     */
    private String getSelector(final String styleClassName) {
        return "." + styleClassName;
    }

    /**
     * SafeHtml template for the inner markup; the two class names fill the placeholders in order,
     * with the thumb box first.
     */
    interface Template extends SafeHtmlTemplates {
        @Template("<div class='{0}'></div><div class='{1}'></div>")
        SafeHtml render(String thumbBoxClass,
                        String spinnerClass);
    }
}
