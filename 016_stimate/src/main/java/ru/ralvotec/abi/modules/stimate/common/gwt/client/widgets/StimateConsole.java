/*
 * Console output panel: a narrow toolbar with a single clear button sits to the left of a text
 * area. Callers add output with append and empty it with clear or with the button. The constructor
 * builds the layout, wires the button and removes the text area's borders before initWidget wraps
 * the container.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.dom.client.Style;
import com.sencha.gxt.widget.core.client.button.IconButton;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Компонент консоли
 */
public class StimateConsole extends CompositeLayout {

    private TextArea textarea;
    private VerticalLayoutContainer toolbar;
    private IconButton clearButton;

    public StimateConsole() {
        // In the horizontal layout, the toolbar column is 26 pixels wide and full height, and the
        // text area takes the remaining width at full height.
        HorizontalLayoutContainer container = UI.containers().horizontal()
                .add(
                        toolbar = UI.containers().vertical().margins(3)
                                .add(clearButton = new IconButton(ToolButton.CLOSE)).build()
                        , 26
                        , 1).add(
                        textarea = new TextArea()
                        , 1
                        , 1
                ).build();
        clearButton.addSelectHandler(this::onClear);
        clearButton.setToolTip("Очистить окно вывода");
        // styles
        toolbar.addStyleName(AbiCommonResources.CSS.toolbarBackground());
        toolbar.addStyleName(AbiCommonResources.CSS.borderRight());
        textarea.setBorders(false);
        // Borders are removed both on the field and on its inner input element through inline
        // style, so the text area has no border of its own.
        textarea.getCell().getInputElement(textarea.getElement()).getStyle().setBorderStyle(Style.BorderStyle.NONE);
        initWidget(container);
    }

    public void clear() {
        textarea.clear();
    }

    public void append(String text) {
        // The text is added as it is, with no separator or newline, so callers supply their own
        // line breaks.
        textarea.setText(textarea.getText() + text);
    }

    private void onClear(SelectEvent e) {
        clear();
    }
}
