/*
 * Renders a record value's text as escaped HTML, and returns empty HTML when the value or its text
 * is null or empty.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueTextRenderer extends AbstractSafeHtmlRenderer<RecordValue> {

    @Override
    public SafeHtml render(RecordValue value) {
        if (value != null && !Strings.isNullOrEmpty(value.getText())) {
            // fromString escapes the text, so markup inside a value is shown literally.
            return SafeHtmlUtils.fromString(value.getText());
        }
        return SafeHtmlUtils.EMPTY_SAFE_HTML;
    }

}
