/*
 * Lets an Action drive a GXT TextButton. The title becomes the button text, while the hint or
 * title plus the hotkey form the tooltip. Both are also written under a widget data key, and bind
 * and unbind add and remove a select handler.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.button.TextButton;

import ru.ralvotec.common.shared.util.SafeUtils;

public class TextButtonAdapter extends AbstractComponentAdapter<TextButton> {

	/**
	 * Data key that setTitle and updateButtonToolTip both write, so the last of them to run sets
	 * its value.
	 */
	private static final String GXT_MENUTEXT_KEY = "gxt-menutext";

	private HandlerRegistration handlerRegistration;
	private String title;
	private String hotkey;
	private String hint;

	public TextButtonAdapter(TextButton widget) {
		super(widget);
	}

	@Override
	public void setTitle(String title) {
		this.title = title;

		// A null title leaves the existing text unchanged.
		if (title != null) {
			widget.setText(title);
			widget.setData(GXT_MENUTEXT_KEY, title);
		}
		// With neither hotkey nor hint set, a title alone sets no tooltip.
		if (hotkey != null || hint != null)
			updateButtonToolTip();
	}

	@Override
	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
		updateButtonToolTip();
	}

	@Override
	public void setIcon(ImageResource icon) {
		widget.setIcon(icon);
	}

	@Override
	public void setHint(String hint) {
		this.hint = hint;
		updateButtonToolTip();
	}

	@Override
	public void bind(Action action) {
		handlerRegistration = widget.addSelectHandler(e -> action.executeCommand(this));
	}

	@Override
	public void unbind() {
		handlerRegistration.removeHandler();
	}

	private void updateButtonToolTip() {
		// A hint takes the place of the title; with no hint, title "Edit" and hotkey "Ctrl+E" give
		// the tooltip "Edit [Ctrl+E]".
		String toolTipText = hint != null ? hint : SafeUtils.toString(title, "");
		if (hotkey != null)
			toolTipText += " [" + hotkey + "]";

		widget.setToolTip(toolTipText);
		// This overwrites the plain title stored under the key by setTitle.
		widget.setData(GXT_MENUTEXT_KEY, toolTipText);
	}

}
