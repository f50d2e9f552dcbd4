/*
 * Joins the texts of a list of record values into one escaped HTML string with comma and space
 * between them; a null list gives empty HTML.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

@Deprecated
public class RecordValueListTextRenderer extends AbstractSafeHtmlRenderer<List<RecordValue>> {

    @Override
    public SafeHtml render(List<RecordValue> object) {
        if (object == null) {
            return SafeHtmlUtils.EMPTY_SAFE_HTML;
        }
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        for (int i = 0; i < object.size(); i++) {
            sb.appendEscaped(object.get(i).getText());
            // The separator goes only between items, so values with texts A, B and C render as "A,
            // B, C" with no trailing comma.
            if (i + 1 < object.size()) {
                sb.appendEscaped(", ");
            }
        }
        return sb.toSafeHtml();
    }

}
