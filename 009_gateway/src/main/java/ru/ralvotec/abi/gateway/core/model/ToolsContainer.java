/*
 * Holds two arrays of tool metadata, one for buttons and one for a menu bar, as a model with a
 * no-argument constructor and setters.
 */
package ru.ralvotec.abi.gateway.core.model;

public class ToolsContainer extends BaseStimateModel {

	private static final long serialVersionUID = 1L;
	
	private BaseToolMetadata[] buttons;
	
	private BaseToolMetadata[] menuBar;

	public ToolsContainer() {}
	
	/**
	 * Stores the given array references as they are, without copying, and the getters return those
	 * same arrays. The no-argument constructor leaves both null.
	 */
	public ToolsContainer(BaseToolMetadata[] buttons, BaseToolMetadata[] menuBar) {
		super();
		this.buttons = buttons;
		this.menuBar = menuBar;
	}

	public BaseToolMetadata[] getButtons() {
		return buttons;
	}

	public void setButtons(BaseToolMetadata[] buttons) {
		this.buttons = buttons;
	}

	public BaseToolMetadata[] getMenuBar() {
		return menuBar;
	}

	public void setMenuBar(BaseToolMetadata[] menuBar) {
		this.menuBar = menuBar;
	}
	
}
