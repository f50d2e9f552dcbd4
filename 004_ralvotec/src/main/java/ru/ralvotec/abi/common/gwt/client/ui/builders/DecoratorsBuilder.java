/*
 * Holds one widget and starts a new dialog decorator builder for it on each dialog() call.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.user.client.ui.Widget;

public class DecoratorsBuilder {

	private Widget widget;

	public DecoratorsBuilder(Widget widget) {
		this.widget = widget;
	}

	public DialogDecoratorBuilder dialog() {
		return new DialogDecoratorBuilder(widget);
	}

}
