/*
 * Maps icons to positions in per-size sprite images served under the host page. getIconsUri builds
 * the image URL from the configuration id and size, and getImageResource and getBackgroundStyle
 * pick one icon from a horizontal strip by shifting index times width. extractIcon turns a stored
 * icon string back into a StimateIcon.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.gwt.core.client.GWT;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.impl.ImageResourcePrototype;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;

public class StimateIconsHelper {

    public static String getIconsUri(int size) {
        return getIconsUri(size, size);
    }

    public static String getIconsUri(int width, int height) {
        // Width and height are joined as text before the fixed 01 suffix, so 16 by 16 gives a last
        // segment of 161601.
        return GWT.getHostPageBaseURL() + "stimate/images/" + StimateClientInfo.getConfiguration().getConfigId() + "/" + Integer.toString(width) + Integer.toString(height) + "01";
    }

    public static ImageResource getImageResource(int width, int height, int index) {
        final SafeUri uri = UriUtils.fromString(getIconsUri(width, height));
        // Icons sit side by side in one row, so index 3 at width 16 starts at x 48 and y 0.
        return new ImageResourcePrototype(null, uri, index * width, 0, width, height, false, false);
    }

    public static ImageResource getImageResource(StimateIcon icon) {
        Preconditions.checkNotNull(icon);
        return getImageResource(icon.getWidth(), icon.getHeight(), icon.getIndex());
    }

    public static String getBackgroundStyle(int width, int height, int index) {
        int xOffset = index * width;
        // Uses the same offset negated, so index 3 at width 16 gives no-repeat -48px 0px.
        return "url(" + getIconsUri(width, height) + ") no-repeat -" + xOffset + "px 0px";
    }

    public static String getBackgroundStyle(int size, int index) {
        return getBackgroundStyle(size, size, index);
    }

    public static String getBackgroundStyle(StimateIcon icon) {
        return getBackgroundStyle(icon.getWidth(), icon.getHeight(), icon.getIndex());
    }

    public static StimateIcon extractIcon(String uri) {
        if (Strings.isNullOrEmpty(uri)) {
            throw new IllegalArgumentException("Icon's URI cannot be null or empty string");
        }
        // A string that parses as an integer is passed, together with 16, to the two-argument
        // constructor instead of going through the pattern.
        Integer index = Ints.tryParse(uri);
        if (index != null) {
            return new StimateIcon(16, index);
        }
        // The pattern needs a six-digit segment read as a two-digit width, a two-digit height and
        // an ignored pair, then a name up to the first dot used as the index. For x/161601/7.png
        // that gives width 16, height 16 and index 7. A non-numeric name makes valueOf throw
        // NumberFormatException.
        RegExp exp = RegExp.compile("[^/]*/(\\d{2})(\\d{2})(\\d{2})/([^\\.]*)\\..*");
        MatchResult result = exp.exec(uri);
        if (result != null && result.getGroupCount() == 5) {
            String widthStr = result.getGroup(1);
            String heightStr = result.getGroup(2);
            String indexStr = result.getGroup(4);
            int width = Integer.parseInt(widthStr);
            int height = Integer.parseInt(heightStr);
            index = Integer.valueOf(indexStr);
            return new StimateIcon(width, height, index);
        } else {
            throw new IllegalArgumentException("Wrong Icon's URI [" + uri + "]");
        }
    }

}
