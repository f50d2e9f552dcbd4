/*
 * Shows a tab panel with the inline tab appearance, holding six plain label tabs, each titled the
 * same as its label text.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Label;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestAbiInlineTabPanel extends CompositeLayout
{
    public TestAbiInlineTabPanel()
    {
        // The cast gives GWT.create's generic result the appearance type that the tab panel
        // constructor expects.
        AbiTabPanel tabPanel = new AbiTabPanel((AbiTabPanel.AbiTabPanelAppearance) GWT.create(AbiTabPanel.AbiInlineTabPanelAppearance.class));
        tabPanel.add(new Label("Tab1"), "Tab1");
        tabPanel.add(new Label("Tab2"), "Tab2");
        tabPanel.add(new Label("Tab3"), "Tab3");
        tabPanel.add(new Label("Tab4"), "Tab4");
        tabPanel.add(new Label("Tab5"), "Tab5");
        tabPanel.add(new Label("Tab6"), "Tab6");
        initWidget(tabPanel);
    }

}
