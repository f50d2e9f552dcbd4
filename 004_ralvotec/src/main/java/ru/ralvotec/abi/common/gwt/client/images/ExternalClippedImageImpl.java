/*
 * Builds the DOM element for an image, showing images whose URL begins with "assets/" as a plain
 * img element instead of the clipped sprite structure that the GWT ClippedImageImpl base produces.
 * isExternalUrl picks the branch. unwrap rebuilds the URL with a single slash after the prefix.
 * All other URLs go to the base class unchanged.
 */
package ru.ralvotec.abi.common.gwt.client.images;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.impl.ClippedImageImpl;

public class ExternalClippedImageImpl extends ClippedImageImpl {

    public static final String URL_PREFIX = "assets";
    public static final String EXTERNAL_RESOURSE_URL_PREFIX = URL_PREFIX + "/";

    /**
     * Gives false for null, so createStructure sends a null URL to the base class.
     */
    static boolean isExternalUrl(SafeUri url) {
        return url != null && url.asString().startsWith(EXTERNAL_RESOURSE_URL_PREFIX);
    }

    /**
     * Expects the "assets/" prefix to be present, which createStructure ensures by calling
     * isExternalUrl first; a null or empty URL is returned as it is. For example
     * "assets/img/a.png" stays "assets/img/a.png", and "assets//x.png" becomes "assets/x.png".
     */
    static SafeUri unwrap(SafeUri url) {
        if (url == null)
            return url;

        String urlString = url.asString();
        if (Strings.isNullOrEmpty(urlString))
            return url;

        String cleaned = urlString.substring(EXTERNAL_RESOURSE_URL_PREFIX.length());
        return UriUtils.fromString(URL_PREFIX + (cleaned.startsWith("/") ? cleaned : "/" + cleaned));
    }

    @Override
    public Element createStructure(final SafeUri url, final int left, final int top, final int width,
                                   final int height) {
        if (isExternalUrl(url)) {
            final ImageElement img = Document.get().createImageElement();
            img.setSrc(unwrap(url).asString());
            // A negative width or height leaves that attribute unset.
            if (width >= 0) {
                img.setWidth(width);
            }
            if (height >= 0) {
                img.setHeight(height);
            }
            // Offsets are applied as pixel styles only when they are positive, so a zero top or
            // left adds no style.
            if (top > 0) {
                img.getStyle().setTop(top, Style.Unit.PX);
            }
            if (left > 0) {
                img.getStyle().setLeft(left, Style.Unit.PX);
            }
            return img;
        } else {
            return super.createStructure(url, left, top, width, height);
        }
    }

}
