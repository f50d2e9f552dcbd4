/*
 * Bundles the cropper's script text and stylesheet as GWT resources, created once through deferred
 * binding; the style interface gives the three class names the widget puts on its divs and turns
 * into selectors.
 */
package ru.ralvotec.common.gwt.client.widgets.imagecropper;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.TextResource;

public interface ImageCropperClientBundle extends ClientBundle {
    ImageCropperClientBundle INSTANCE = GWT.create(ImageCropperClientBundle.class);

    @Source("resources/js/image_editor.js")
    TextResource imageCropperJs();

    @Source("resources/css/image_editor.css")
    ImageCropperStyle style();

    interface ImageCropperStyle extends CssResource {
        String imageBox();

        String spinner();

        String thumbBox();
    }
}
