/*
 * Site item for a test view that passes its id both as id and as the third `ComponentSiteItem`
 * argument.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client;

import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;

public class TestSiteItem extends ComponentSiteItem {
	public TestSiteItem(String id, Component component) {
		super(id, component, id);
	}
}
