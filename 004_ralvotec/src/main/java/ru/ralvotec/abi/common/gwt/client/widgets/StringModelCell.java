/*
 * Renders a model as escaped text taken from a label function. A null model renders nothing and a
 * null label renders as empty text, so the function is only called with non-null models.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

import java.util.function.Function;

/**
 * Ячейка, показывающая модель текстом от поставщика подписи (текст экранируется).
 */
public class StringModelCell<M> extends AbstractCell<M> {

    private final Function<M, String> labelProvider;

    public StringModelCell(Function<M, String> labelProvider) {
        this.labelProvider = labelProvider;
    }

    @Override
    public void render(Context context, M value, SafeHtmlBuilder sb) {
        if (value != null) {
            String label = labelProvider.apply(value);
            sb.appendEscaped(label != null ? label : "");
        }
    }
}
