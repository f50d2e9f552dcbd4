/*
 * View of an Action on a widget. Action.bind calls bind(Action) first, then pushes every current
 * property through the setters, and calls them again on each later change.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.gwt.resources.client.ImageResource;

/**
 * Представление actions перед внешним миров
 * 
 */
public interface ActionComponent {

	public void setTitle(String title);
	public void setIcon(ImageResource icon);
	public void setVisible(boolean visible);
	public void setEnabled(boolean enabled);
	public void setHotkey(String hotkey);
	public void setHint(String hint);
	
	public void bind(Action action);
	public void unbind();
	/**
	 * Returns the underlying object cast unchecked to the caller's chosen type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T as();
	
}
