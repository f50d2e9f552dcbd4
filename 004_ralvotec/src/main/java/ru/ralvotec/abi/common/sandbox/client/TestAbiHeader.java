/*
 * Builds a collapsible panel around a text area, with eleven clickable labels in its header,
 * "Button 1" to "Button 11". Clicking a label underlines it. redraw then walks every header widget
 * and keeps the underline only on the widget at the clicked position. Finally an alert shows the
 * label's text.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.form.TextArea;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiHeader;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestAbiHeader extends CompositeLayout
{
    public TestAbiHeader()
    {
        // The appearance is set up first so the plus and minus tool icons are in place before the
        // panel is built with it.
        AbiContentPanel.AbiContentPanelAppearance appearance = GWT.create(AbiContentPanel.AbiContentPanelAppearance.class);
        appearance.setExpandIcon(ToolButton.PLUS);
        appearance.setCollapseIcon(ToolButton.MINUS);

        AbiContentPanel panel = new AbiContentPanel(appearance);
        panel.setCollapsible(true);
        panel.setAnimCollapse(false);
        panel.setHeight(200);
        panel.setWidget(new TextArea());

        AbiHeader header = panel.getHeader();
        for (int i = 1; i < 12; i++)
        {
            Label label = new Label("Button " + i);
            label.getElement().getStyle().setCursor(Style.Cursor.POINTER);
            // The loop variable changes on each pass, so each label captures its own copy. For
            // "Button 3" the copy is 3, and redraw gets position 2.
            final int index = i;
            label.addClickHandler(new ClickHandler()
            {
                @Override
                public void onClick(ClickEvent event)
                {
                    Style tabStyle = label.getElement().getStyle();
                    tabStyle.setProperty("textDecoration", "underline");
                    redraw(panel, index - 1);
                    Window.alert(((Label) event.getSource()).getText());
                }
            });
            header.add(label);
        }

        initWidget(panel);
    }

    /**
     * Underlines the header widget at the given zero-based position and clears text decoration on
     * all the others, so at most one widget stays underlined. A position outside the header's
     * range clears every widget.
     */
    public static void redraw(AbiContentPanel panel, int index)
    {
        for (int i = 0; i < panel.getHeader().getWidgetsCount(); i++)
        {
            Style tabStyle = panel.getHeader().getWidget(i).getElement().getStyle();
            if (i == index)
            {
                tabStyle.setProperty("textDecoration", "underline");
            }
            else
            {
                tabStyle.clearTextDecoration();
            }
        }
    }
}
