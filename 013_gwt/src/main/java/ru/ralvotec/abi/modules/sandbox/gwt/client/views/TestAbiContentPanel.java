/*
 * Test view that shows one collapsible `AbiContentPanel`, 600 by 500 pixels, inside a vertical
 * container.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestAbiContentPanel extends Composite {

	public TestAbiContentPanel()
	{
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		// `initWidget` gives this composite its root widget; the panel added afterwards is a child
		// of that root.
		initWidget(container);
		
		AbiContentPanel contentPanel = new AbiContentPanel();
		contentPanel.setHeadingText("AbiContentPanel");
		contentPanel.setCollapsible(true);
		contentPanel.setWidth(600);
		contentPanel.setHeight(500);
		container.add(contentPanel);
	}
	
	
}
