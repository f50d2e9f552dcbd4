/*
 * Renders a RecordValue as a disabled HTML checkbox that is checked only when the value's text
 * equals "true", ignoring case; null values and any other text give an unchecked box.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

@Deprecated
public class RecordValueCheckRenderer extends AbstractSafeHtmlRenderer<RecordValue> {

    @Override
    public SafeHtml render(RecordValue value) {
        boolean state = (value != null && "true".equalsIgnoreCase(value.getText()));
        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        String checked = state ? "checked" : "";
        // The markup is built only from fixed literals, so appendHtmlConstant never receives
        // record text.
        builder.appendHtmlConstant("<input type=\"checkbox\" disabled=\"true\" " + checked + "/>");
        return builder.toSafeHtml();
    }

}
