/*
 * Renders each list item as a small bordered square filled with the item's color, followed by the
 * item's escaped label. The view uses the item itself as its value. The inner cell reads the text
 * from one label provider and a Delphi color string from another, then converts that string to an
 * HTML hex color.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;

import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;

/**
 * Список значений, где перед текстом показан квадрат цвета значения (цвет Delphi).
 */
public class SimpleColorBoxListView<T> extends ListView<T, T> {

	private final LabelProvider<T> labelProvider;

	/**
	 * Yields the color as text: either a decimal Delphi color or an HTML color starting with #.
	 */
	private final LabelProvider<T> colorProvider;

	private class ColorBoxListViewCell extends AbstractCell<T> {

		@Override
		public void render(Context context, T value, SafeHtmlBuilder sb) {
			String color = colorProvider.getLabel(value);
			// A null or empty color skips conversion, so the square keeps only its border. For
			// example, "65280" is 0xFF00, which puts 0xFF in the green byte and gives #00ff00.
			// Text that is not a number makes parseInt throw NumberFormatException.
			String hexColor = color == null || color.isEmpty() ? null : ColorDelphiUtils.getHexColor(color);
			// The hex color is escaped first because appendHtmlConstant inserts its argument as
			// is, inside the style attribute.
			sb.appendHtmlConstant("<span style='display:inline-block;width:10px;height:10px;margin-right:4px;border:1px solid #999;"
					+ (hexColor != null ? "background-color:" + SafeHtmlUtils.htmlEscape(hexColor) + ";" : "") + "'></span>");
			sb.appendEscaped(labelProvider.getLabel(value));
		}
	}

	public SimpleColorBoxListView(ListStore<T> store, LabelProvider<T> labelProvider, LabelProvider<T> colorProvider) {
		super(store, new IdentityValueProvider<T>());
		this.labelProvider = labelProvider;
		this.colorProvider = colorProvider;
		setCell(new ColorBoxListViewCell());
	}
}
