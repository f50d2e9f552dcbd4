/*
 * Renders cell values through a SafeHtmlRenderer and wraps each result in a span that carries
 * fixed inline styles, given once at construction.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;

import java.util.Set;

public class StyledSafeHtmlCell<T> extends AbstractSafeHtmlCell<T> {
	private final SafeStyles styles;
	/**
	 * Created once and shared by every cell instance.
	 */
	private static Template template = GWT.create(Template.class);

	/**
	 * consumedEvents names the browser events the cell handles; it is passed unchanged to the
	 * superclass.
	 */
	public StyledSafeHtmlCell(SafeHtmlRenderer<T> renderer, SafeStyles styles, String... consumedEvents) {
		super(renderer, consumedEvents);
		this.styles = styles;
	}

	public StyledSafeHtmlCell(SafeHtmlRenderer<T> renderer, SafeStyles styles, Set<String> consumedEvents) {
		super(renderer, consumedEvents);
		this.styles = styles;
	}

	@Override
	protected void render(Cell.Context context, SafeHtml data, SafeHtmlBuilder sb) {
		// The superclass passes null data for a null value. That case still gets the styled
		// wrapper with empty content, so every cell has the same markup.
		if (data != null){
			sb.append(template.cell(data, styles));
		} else sb.append(template.cell(SafeHtmlUtils.fromSafeConstant(""), styles));
	}

	interface Template extends SafeHtmlTemplates {
		@Template("<span style=\"{1}\"/>{0}</span>")
		SafeHtml cell(SafeHtml content, SafeStyles styles);
	}
}
