/*
 * Renderer that ignores its input and always returns empty HTML, so any record value, null
 * included, is shown as nothing.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

@Deprecated
public class RecordValueEmptyRenderer extends AbstractSafeHtmlRenderer<RecordValue> {

    @Override
    public SafeHtml render(RecordValue value) {
        return SafeHtmlUtils.EMPTY_SAFE_HTML;
    }

}
