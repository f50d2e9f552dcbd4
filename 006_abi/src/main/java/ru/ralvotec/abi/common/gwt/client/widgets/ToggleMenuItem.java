/*
 * A GXT menu item built with AbiMenuItemAppearance that keeps a toggle flag and hands each new
 * value to the appearance for the item's element.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.common.gwt.client.widgets.menu.AbiMenuItemAppearance;

public class ToggleMenuItem extends MenuItem {

	/**
	* Creates a non-toggle menu item with no text.
	*/
	public ToggleMenuItem() {
		this(false);
	}

	public ToggleMenuItem(boolean toogle) {
		// The appearance is created before setToggle runs, because setToggle needs both the
		// appearance and the element.
		super(GWT.<AbiMenuItemAppearance>create(AbiMenuItemAppearance.class));
		setToggle(toogle);
	}

	public ToggleMenuItem(String text, boolean toogle) {
		this(toogle);
		setText(text);
	}

	@Override
	public AbiMenuItemAppearance getAppearance() {
		return (AbiMenuItemAppearance) super.getAppearance();
	}

	private boolean isToggle;

	public boolean isToggle() {
		return isToggle;
	}

	public void setToggle(boolean isToggle) {
		AbiMenuItemAppearance appearance = getAppearance();
		XElement element = getElement();
		// The flag is stored before it is forwarded, so isToggle matches what the appearance was
		// given.
		this.isToggle = isToggle;
		appearance.setToggle(element, isToggle);
	}

}
