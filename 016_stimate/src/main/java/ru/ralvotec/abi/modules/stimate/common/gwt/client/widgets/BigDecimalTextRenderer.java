/*
 * Renders a BigDecimal as escaped text in the money format; null, or a value the format rejects
 * with IllegalArgumentException, renders as empty HTML.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import java.math.BigDecimal;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

@Deprecated
public class BigDecimalTextRenderer extends AbstractSafeHtmlRenderer<BigDecimal> {

    @Override
    public SafeHtml render(BigDecimal object) {
        try {
            // fromString escapes the formatted string, so characters produced by the format are
            // shown as text, not markup.
            return object == null ? SafeHtmlUtils.EMPTY_SAFE_HTML : SafeHtmlUtils.fromString(StimateFormats.MONEY_FORMAT.format(object));
        } catch (IllegalArgumentException e) {
            return SafeHtmlUtils.EMPTY_SAFE_HTML;
        }
    }

}
