/*
 * Copies a link to the clipboard and, when that succeeds, shows a hint that hides after three
 * seconds. In every case it then opens a fixed-size popup at the target with the link in a
 * read-only text area, so the user can copy it by hand.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.gwt.core.client.Scheduler;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Popup;
import com.sencha.gxt.widget.core.client.form.TextArea;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.js.Browser;

public class CopyTextPopup {
	private static final String INFO_MESSAGE = "Ссылка успешно скопирована в буфер обмена";

	public static void copyLink(String linkText, Component target, Runnable afterHide) {
		if (Browser.copyToClipboard(linkText)) {
			Application.hints()
				.title(INFO_MESSAGE)
				.autohideAfter(3000)
				.show();
		}

		final TextArea textArea = new TextArea();
		textArea.setValue(linkText);
		textArea.setReadOnly(true);
		textArea.setAllowTextSelection(true);
		textArea.setBorders(false);
// Убирает border у textarea.
		XElement.as(textArea.getElement()).getElementsByTagName("textarea").getItem(0).<XElement>cast().getStyle().setProperty("border", "none");

		Popup popup = new Popup() {
			@Override
			protected void afterShow() {
				super.afterShow();

				// Focus and selection are deferred until the popup has finished showing, so the
				// whole link is selected when it appears.
				Scheduler.get().scheduleDeferred(()->{
					textArea.focus();
					textArea.selectAll();
				});
			}
		};

		// The callback runs each time the popup hides; when it is null, no handler is added.
		if (afterHide != null)
			popup.addHideHandler((eh)->afterHide.run());

		ContentPanel panel = new ContentPanel();
		panel.setHeadingText("Ссылка на документ");
		panel.setCollapsible(false);
		panel.setWidget(textArea);

		popup.setWidth(350);
		popup.setHeight(150);
		popup.add(panel);
		popup.show(target);
	}

	protected CopyTextPopup() {}
}
