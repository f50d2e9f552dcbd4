/*
 * Draws the month grid and then finds and restyles its parts by CSS class. render writes a table
 * with a header row of day-name cells and six rows of seven date cells, each holding a text span.
 * The other methods find those parts again through the same style classes, so they only match
 * markup that render produced with this instance's style. The style is injected when the object is
 * built, so its classes already apply when the markup reaches the page.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XElement;

/**
 * Default look of {@link TimesheetMonth}: a table with a row of day-of-week names and 6 weeks of 7
 * day cells.
 */
public class TimesheetMonthBaseAppearance implements TimesheetMonth.TimesheetMonthAppearance {

	/**
	 * Six weeks of seven days gives 6 × 7 = 42 date cells. That is enough for any month: even a
	 * 31-day month that starts on the last column of the first row ends in the sixth row.
	 */
	private static final int WEEKS = 6;
	private static final int DAYS_IN_WEEK = 7;

	public interface TimesheetMonthStyle extends CssResource {
		String month();

		String dayOfWeek();

		String date();

		String dateText();

		String dateActive();

		String dateSelected();

		String datePrevious();

		String dateNext();
	}

	public interface TimesheetMonthResources extends ClientBundle {
		@Source("TimesheetMonth.css")
		TimesheetMonthStyle style();
	}

	private final TimesheetMonthStyle style;

	public TimesheetMonthBaseAppearance(TimesheetMonthResources resources) {
		this.style = resources.style();
		// Injects the style's CSS into the page once. Without this the class names that render
		// writes would have no rules behind them.
		this.style.ensureInjected();
	}

	@Override
	public String dateSelector() {
		return "." + style.date();
	}

	@Override
	public void onTextChange(Element cell, String text) {
		cell.<XElement>cast().selectNode("." + style.dateText()).setInnerText(text);
	}

	@Override
	public void onUpdateDateStyle(Element cell, TimesheetMonth.DayState target, boolean condition) {
		String className;
		switch (target) {
		case ACTIVE:
			className = style.dateActive();
			break;
		case SELECTED:
			className = style.dateSelected();
			break;
		case PREVIOUS:
			className = style.datePrevious();
			break;
		// NEXT and any other DayState value take this branch, so a new state added to the enum
		// would be styled as a next-month day.
		default:
			className = style.dateNext();
			break;
		}
		// With condition true the class is added to the cell, and with false it is removed. The
		// same call therefore both sets and clears a state.
		cell.<XElement>cast().setClassName(className, condition);
	}

	/**
	 * Writes the day names into the header cells, in the given order.
	 */
	@Override
	public void onUpdateDayOfWeeks(XElement parent, String[] days, int width) {
		NodeList<Element> headers = parent.select("." + style.dayOfWeek());
		// The loop stops at the shorter of the header cells and the array, so a short array leaves
		// the remaining headers unchanged and a long one has its extra names ignored.
		for (int i = 0; i < headers.getLength() && i < days.length; i++) {
			headers.getItem(i).setInnerText(days[i]);
		}
	}

	@Override
	public void render(SafeHtmlBuilder builder) {
		// The class names come from the CssResource and are put into the markup as constant HTML.
		// Each call to render appends one complete table.
		builder.appendHtmlConstant("<table class='" + style.month() + "' cellspacing='0' cellpadding='0'><thead><tr>");
		for (int d = 0; d < DAYS_IN_WEEK; d++) {
			builder.appendHtmlConstant("<th class='" + style.dayOfWeek() + "'></th>");
		}
		builder.appendHtmlConstant("</tr></thead><tbody>");
		for (int w = 0; w < WEEKS; w++) {
			builder.appendHtmlConstant("<tr>");
			for (int d = 0; d < DAYS_IN_WEEK; d++) {
				// Each date cell gets an inner span with the dateText class, which is the node
				// onTextChange writes into. The select calls return cells in document order, row
				// by row and left to right.
				builder.appendHtmlConstant("<td class='" + style.date() + "'><span class='" + style.dateText() + "'></span></td>");
			}
			builder.appendHtmlConstant("</tr>");
		}
		builder.appendHtmlConstant("</tbody></table>");
	}

	@Override
	public NodeList<Element> getDateCells(XElement parent) {
		return parent.select("." + style.date());
	}
}
