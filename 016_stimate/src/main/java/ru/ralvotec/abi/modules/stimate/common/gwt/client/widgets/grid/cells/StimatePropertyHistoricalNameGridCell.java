/*
 * Renders a property's display name as a span styled from the metadata header style. When the
 * property's metadata is historical, a history icon div comes first. A click on that icon fires
 * ShowParamValuesHistoryEvent carrying the property to handlers registered through
 * addShowParamValuesHistoryHandler. Each instance is tied to the one property given at
 * construction.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XElement;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ShowParamValuesHistoryEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.resources.RefBooksResources;

public class StimatePropertyHistoricalNameGridCell extends ClickableCellWithToolTip<String> implements ShowParamValuesHistoryEvent.HasShowParamValuesHistoryHandlers {
	
	/**
	 * Assigned once in the constructor. Both render and onClick read its metadata and pass it to
	 * the event, so it must not be null.
	 */
	private StimateFieldProperty property;

	public StimatePropertyHistoricalNameGridCell(StimateFieldProperty property) {
		super();
		this.property = property;
	}
	
	@Override
	public HandlerRegistration addShowParamValuesHistoryHandler(ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler handler) {
		return addHandler(handler, ShowParamValuesHistoryEvent.TYPE);
	}
	
	@Override
	public void render(Context context, String value, SafeHtmlBuilder sb) {
		if(property.getMetadata().isHistorical()) {
			// The showHistory class on this div is exactly what isHistoricalElement matches, so
			// changing either one breaks the click.
			sb.appendHtmlConstant("<div class='" + RefBooksResources.INSTANCE.css().showHistory() + "' title='Ист" + "ория параметра'></div>");
		}
		String styleClasses = GridUtils.getStylesClassName(property.getMetadata().getHeaderStyle());
		// The class attribute is omitted when GridUtils returns a null or empty class string. The
		// class names are inserted without escaping.
		sb.appendHtmlConstant("<span" + (Strings.isNullOrEmpty(styleClasses) ? "" : " class='" + styleClasses + "'") + ">");
		// A null name still produces an empty span, so the layout stays consistent.
		sb.appendEscaped(value != null ? value : "");
		sb.appendHtmlConstant("</span>");
	}	
	
	@Override
	protected void onClick(Context context, Element parent, String value, NativeEvent event, ValueUpdater<String> valueUpdater) {
		XElement target = event.getEventTarget().cast();
		// Only clicks on the history icon fire the event. Clicks on the name text are ignored
		// here.
		if(isHistoricalElement(target)) {
			fireEvent(new ShowParamValuesHistoryEvent(property));
		}
	}
	
	private boolean isHistoricalElement(Element target) {
		return target.hasClassName(RefBooksResources.INSTANCE.css().showHistory());
	}
}
