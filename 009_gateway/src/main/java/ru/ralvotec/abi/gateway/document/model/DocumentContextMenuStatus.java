/*
 * Serializable holder that pairs an array of document states with an array of menu item statuses.
 * Both arrays are stored and returned as the same references, so callers share them.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;

public class DocumentContextMenuStatus implements Serializable {
	private static final long serialVersionUID = 4358896770163295234L;

	private DocumentState[] states;
	private MenuItemStatus[] menuItemStatuses;
	
	public MenuItemStatus[] getMenuItemStatuses() {
		return menuItemStatuses;
	}
	
	public void setMenuItemStatuses(MenuItemStatus[] menuItemStatuses) {
		this.menuItemStatuses = menuItemStatuses;
	}
	
	public DocumentState[] getStates() {
		return states;
	}
	
	public void setStates(DocumentState[] states) {
		this.states = states;
	}
	
	
	
	
}
