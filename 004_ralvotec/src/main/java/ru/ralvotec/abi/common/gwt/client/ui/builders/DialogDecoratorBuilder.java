/*
 * Wraps a widget in a GXT Dialog with optional size, heading and custom buttons, and can close
 * that dialog when the widget fires AfterSaveEvent.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

public class DialogDecoratorBuilder implements Builder<Dialog> {

	private Widget widget;
	/**
	 * -1 marks an unset size; build() applies only positive values, so size(0, 0) keeps the
	 * dialog's default size.
	 */
	private int width = -1;
	private int height = -1;
	private Dialog dialog;
	private HandlerRegistration closeHandler;
	private String header;
	private List<Widget> buttons = new ArrayList<>();

	public DialogDecoratorBuilder(Widget widget) {
		this.widget = widget;
	}

	/**
	 * Builds a new dialog on each call and shows it.
	 */
	public DialogDecoratorBuilder show() {
		Dialog dialog = build();
		dialog.show();
		return this;
	}

	@Override
	public Dialog build() {
		dialog = new Dialog();
		if (width > 0) {
			dialog.setWidth(width);
		}
		if (height > 0) {
			dialog.setHeight(height);
		}
		if (header != null) {
			dialog.setHeadingText(header);
		}
		dialog.add(widget);
		// Clears the predefined buttons so the dialog shows only those added through button().
		dialog.setPredefinedButtons(new Dialog.PredefinedButton[] {});
		buttons.forEach(dialog::addButton);
		return dialog;
	}

	public DialogDecoratorBuilder size(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Only AfterSaveEvent.TYPE is handled and any other type is ignored; the handler is registered
	 * on the wrapped widget itself.
	 */
	public DialogDecoratorBuilder closeOn(GwtEvent.Type<?> type) {
		if (type == AfterSaveEvent.TYPE) {
			this.closeHandler = widget.addHandler((AfterSaveEvent.AfterSaveEventHandler) this::afterSaveEvent, AfterSaveEvent.TYPE);
		}
		return this;
	}

	public DialogDecoratorBuilder header(String header) {
		this.header = header;
		return this;
	}

	public DialogDecoratorBuilder button(String caption, Runnable handler) {
		TextButton button = new TextButton(caption, e -> handler.run());
		buttons.add(button);
		return this;
	}

	/**
	 * Hides the dialog from the latest build(), which must have run by then, and removes its own
	 * registration so it acts only once.
	 */
	private void afterSaveEvent(AfterSaveEvent<Object> event) {
		dialog.hide();
		closeHandler.removeHandler();
	}

}
