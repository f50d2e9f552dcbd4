/*
 * Lets an Action drive an existing GXT MenuItem. Title, hotkey and hint are stored, and any change
 * rebuilds the item text from all three. The icon goes straight to the widget, and bind and unbind
 * add and remove a selection handler.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Адаптер, позволяющий управлять через {@link Action} созданным ранее {@link com.sencha.gxt.widget.core.client.menu.MenuItem}
 */
public class MenuItemAdapter extends AbstractComponentAdapter<MenuItem> {

	private HandlerRegistration handlerRegistration;
	private String title;
	private String hotkey;
	private String hint;

	public MenuItemAdapter(MenuItem widget) {
		super(widget);
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		updateText();
	}

	private void updateText() {
		// A hint takes the place of the title; title "Save" with hotkey "Ctrl+S" shows "Save
		// [Ctrl+S]", and adding hint "Store" shows "Store [Ctrl+S]".
		if(hint != null) {
			widget.setText(hotkey != null ? hint + " [" + hotkey + "]" : hint);
		} else {
			String title = SafeUtils.toString(this.title, "");
			widget.setText(hotkey != null ? title + " [" + hotkey + "]" : title);
		}
	}

	@Override
	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
		updateText();
	}

	@Override
	public void setIcon(ImageResource icon) {
		widget.setIcon(icon);
	}

	@Override
	public void setHint(String hint) {
		this.hint = hint;
		updateText();
	}

	@Override
	public void bind(Action action) {
		// The adapter passes itself, so the action knows which widget fired.
		handlerRegistration = widget.addSelectionHandler(e -> action.executeCommand(this));
	}

	@Override
	public void unbind() {
		// Needs an earlier bind, because handlerRegistration is null until then.
		handlerRegistration.removeHandler();
	}
}
