/*
 * Converts a record value's date text from the Stimate storage format into the human-readable
 * client date format and returns it as escaped HTML. A null value, empty text or text that does
 * not parse yields empty HTML.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

@Deprecated
public class RecordValueDateRenderer extends AbstractSafeHtmlRenderer<RecordValue> {

    /**
     * Used only for output; the input text is always parsed with StimateFormats.DATE_TEXT_FORMAT.
     */
    private static final DateTimeFormat humanFormat = ClientFormats.DATE_TEXT_FORMAT;

    @Override
    public SafeHtml render(RecordValue value) {
        if (value != null && !Strings.isNullOrEmpty(value.getText())) {
            // DateTimeFormat.parse throws IllegalArgumentException when the text does not match
            // its pattern, so a malformed date renders as empty instead of failing the cell.
            try {
                return SafeHtmlUtils.fromString(humanFormat.format(StimateFormats.DATE_TEXT_FORMAT.parse(value.getText())));
            } catch (IllegalArgumentException iae) {
                // пропускаем
            }
        }
        return SafeHtmlUtils.EMPTY_SAFE_HTML;
    }

}
