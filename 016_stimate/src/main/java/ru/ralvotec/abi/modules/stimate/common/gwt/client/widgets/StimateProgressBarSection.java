/*
 * Shows one step of a progress list as a row with a narrow marker cell and a text cell;
 * setAsActive and setAsDone change only the marker cell.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.Component;

public class StimateProgressBarSection extends Component {
		private final Template template = GWT.create(Template.class);

		public StimateProgressBarSection(String text) {
			// The template HTML-escapes the text, so any markup in it shows as literal characters.
			setElement(XDOM.create(template.sectionHtml(text)));
		}

		public void setAsActive() {
			((XElement) getElement().getFirstChild().cast()).setInnerHTML("&#10142;");
		}

		/**
		 * The green color stays if setAsActive is called afterwards, because setAsActive replaces
		 * only the cell's content.
		 */
		public void setAsDone() {
			((XElement) getElement().getFirstChild().cast()).setInnerHTML("&#10004;");
			((XElement) getElement().getFirstChild().cast()).getStyle().setColor("green");
		}

		@SuppressWarnings("ALL")
		public interface Template extends SafeHtmlTemplates {
			/**
			 * The marker cell has a fixed width, so the text starts at the same place whatever the
			 * marker shows.
			 */
			@Template("<div><div style='display:table-cell; vertical-align:middle; font-size:15px; width:17px;'>&nbsp;" +
					"</div><div style='display:table-cell; vertical-align:middle;'>{0}</div></div>")
			SafeHtml sectionHtml(String text);
		}
	}
