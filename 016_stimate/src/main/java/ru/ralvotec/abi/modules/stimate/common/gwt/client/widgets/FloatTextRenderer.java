/*
 * Turns a Float into HTML-escaped text through StimateFormats.FLOAT_FORMAT. A null value, or one
 * the format rejects with IllegalArgumentException, renders as empty HTML.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

@Deprecated
public class FloatTextRenderer extends AbstractSafeHtmlRenderer<Float> {

    @Override
    public SafeHtml render(Float value) {
        if (value != null) {
            try {
                return SafeHtmlUtils.fromString(StimateFormats.FLOAT_FORMAT.format(value));
            }
            catch (IllegalArgumentException ignored) {
            }
        }
        return SafeHtmlUtils.EMPTY_SAFE_HTML;
    }
}
