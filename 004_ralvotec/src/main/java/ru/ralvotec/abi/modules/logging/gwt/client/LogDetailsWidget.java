/*
 * Shows the details of one log record as preformatted, scrollable text in 12px font.
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.core.client.dom.ScrollSupport;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.common.shared.util.SafeUtils;

class LogDetailsWidget extends CompositeLayout {
	
	private HTML details;
	
	LogDetailsWidget() {
		VerticalLayoutContainer c = UI.containers().vertical()
				.add(details = new HTML())
				.build();
		details.getElement().getStyle().setFontSize(12, Style.Unit.PX);
		c.setScrollMode(ScrollSupport.ScrollMode.AUTO);
		
		initWidget(c);
	}
	
	void showFor(ServerLogModel model) {
		// The text SafeUtils.toString builds from the throwable and the message is HTML-escaped
		// but keeps entities. Wrapping it in pre preserves line breaks and indentation.
		details.setHTML("<pre>" + SafeHtmlUtils.htmlEscapeAllowEntities(SafeUtils.toString(model.getThrowable(), model.getMessage())) + "</pre>");
	}
	
}
