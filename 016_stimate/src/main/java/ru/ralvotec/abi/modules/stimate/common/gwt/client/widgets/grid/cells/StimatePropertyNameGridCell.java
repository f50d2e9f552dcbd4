/*
 * Renders a property's display name as a span whose classes come from the metadata header style.
 * It matches the historical name cell's text rendering but has no history icon and no click
 * handling. The property is fixed at construction and its metadata is read on every render.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;

public class StimatePropertyNameGridCell extends AbstractCell<String> {
	
	private StimateFieldProperty property;

	public StimatePropertyNameGridCell(StimateFieldProperty property) {
		super();
		this.property = property;
	}
	
	@Override
	public void render(Context context, String value, SafeHtmlBuilder sb) {
		String styleClasses = GridUtils.getStylesClassName(property.getMetadata().getHeaderStyle());
		// The class attribute is left out when there are no styles, and the value is escaped so
		// names cannot inject markup.
		sb.appendHtmlConstant("<span" + (Strings.isNullOrEmpty(styleClasses) ? "" : " class='" + styleClasses + "'") + ">");
		sb.appendEscaped(value != null ? value : "");
		sb.appendHtmlConstant("</span>");
	}	
}
