/*
 * A collapsed bar that stands in for a ContentPanel in a BorderLayoutContainer, built with an
 * appearance that exposes a text element. On browsers other than IE6 to IE8, the constructor
 * copies the content panel's header text into that element. After layout it sizes the element to a
 * square whose side is the panel's height, and right-aligns the text. expand opens the wrapped
 * content panel.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.container;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.widget.CollapsePanelDefaultAppearance;
import com.sencha.gxt.widget.core.client.CollapsePanel;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;

public class AbiCollapsePanel extends CollapsePanel {

	public interface AbiCollapsePanelAppearance extends CollapsePanelAppearance {

		public interface AbiCollapsePanelStyle extends CollapsePanelDefaultAppearance.CollapsePanelStyle {

			String textColor();
		}

		XElement textElement(XElement parent);
	}

	@Override
	public AbiCollapsePanelAppearance getAppearance() {
		return (AbiCollapsePanelAppearance) super.getAppearance();
	}

	public AbiCollapsePanel(ContentPanel contentPanel, BorderLayoutContainer.BorderLayoutData config, Style.LayoutRegion region) {
		super(GWT.<CollapsePanel.CollapsePanelAppearance>create(AbiCollapsePanelAppearance.class), contentPanel, config, region);
		// IE6, IE7 and IE8 skip both the header copy and the sizing, so the bar shows no header
		// text there.
		if (!GXT.isIE8() && !GXT.isIE7() && !GXT.isIE6()) {
			getAppearance().textElement(getElement()).setInnerHTML(getHeaderElementHtml());
			// Size the text element once the panel has been laid out
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

				@Override
				public void execute() {
					// The offset height is read in a deferred command, so it is measured after
					// layout rather than while the panel is still being built.
					int h = getElement().getOffsetHeight();
					com.google.gwt.dom.client.Style style = getAppearance().textElement(getElement()).getStyle();
					style.setHeight(h, com.google.gwt.dom.client.Style.Unit.PX);
					// The width is set to the same value as the height, so a bar 300 px tall gets
					// a 300 by 300 px text box.
					style.setWidth(h, com.google.gwt.dom.client.Style.Unit.PX);
					style.setTextAlign(com.google.gwt.dom.client.Style.TextAlign.RIGHT);
				}
			});
		}
	}

	public void expand() {
		// Expands the wrapped content panel rather than acting on this collapsed bar.
		getContentPanel().expand();
	}

	private String getHeaderElementHtml() {
		XElement srcTextElement = getContentPanel().getHeader().getAppearance().getTextElem(getContentPanel().getHeader().getElement());
		// Text that is null, blank or whitespace-only, or markup that is exactly "&nbsp;", counts
		// as no title and gives an empty string.
		if (srcTextElement.getInnerText() == null || srcTextElement.getInnerText().trim().isEmpty() || "&nbsp;".equals(srcTextElement.getInnerHTML()))
			return "";

		// Otherwise the header text element's markup string is copied as it is.
		return srcTextElement.getString();
	}
}
