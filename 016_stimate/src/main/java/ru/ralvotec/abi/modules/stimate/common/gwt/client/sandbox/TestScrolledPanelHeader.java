/*
 * Shows a collapsible TabbedPanel whose TabBar holds the integers 0 to 7, each captioned with its
 * number by the label function. Below the bar sits a card layout of eight Labels.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabbedPanel;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestScrolledPanelHeader extends Composite {
    public TestScrolledPanelHeader() {
        CardLayoutContainer cardLayout = new CardLayoutContainer();
        TabBar<Integer> toggleBar = new TabBar<>(t -> "та самая вкладка с номером " + t);
        // The selected integer doubles as the card index. This holds because cards and tab items
        // are added in the same loop order, so selecting 3 shows the Label "3".
        toggleBar.addSelectionHandler(e -> cardLayout.setActiveWidget(cardLayout.getWidget(e.getSelectedItem())));
        for (int i = 0; i < 8; i++) {
            cardLayout.add(new Label(String.valueOf(i)));
            toggleBar.add(i);
        }
        ContentPanel contentPanel = new TabbedPanel<Integer>(toggleBar);
        contentPanel.setCollapsible(true);
        contentPanel.setWidget(cardLayout);
        initWidget(contentPanel);
    }
}
