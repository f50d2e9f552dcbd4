/*
 * Adds each widget with its header as a tab to one AbiTabPanel made at construction. build returns
 * that same panel every time.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;

public class TabsBuilder implements Builder<AbiTabPanel> {

	private AbiTabPanel tabPanel;

	public TabsBuilder() {
		tabPanel = new AbiTabPanel();
	}

	public TabsBuilder tab(String header, Widget widget) {
		tabPanel.add(widget, header);
		return this;
	}

	@Override
    public AbiTabPanel build() {
		return tabPanel;
	}
}
