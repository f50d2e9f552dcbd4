/*
 * Shows one month as a fixed grid of date cells, with markup, styling and cell lookup supplied by
 * a TimesheetMonthAppearance. The constructor renders the grid once and keeps its cells. Each
 * update call rewrites every cell for a new array of calendar days and resets the selection.
 * Clicks move a single selection highlight from cell to cell. A double click maps the cell back to
 * its entry in the stored days array and opens a settings dialog, whose OK result goes to the
 * TimesheetMonthHandler.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.Dialog;

import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata.TimesheetCalendarDay;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;

/**
 * Cells are created once, and update restyles the same elements for each month, so per-day classes
 * are tracked as element properties to be removed later.
 */
public class TimesheetMonth extends Component {
	public interface TimesheetMonthAppearance {
		String dateSelector();

		void onTextChange(Element c, String text);

		void onUpdateDateStyle(Element cell, DayState target, boolean condition);

		void onUpdateDayOfWeeks(XElement parent, String[] days, int width);

		void render(SafeHtmlBuilder builder);

		NodeList<Element> getDateCells(XElement parent);
	}

	public enum DayState {
		ACTIVE, SELECTED, PREVIOUS, NEXT
	}

	
	/**
	 * Element property that holds the text-style class added to a cell, so the next update can
	 * remove it.
	 */
	private static final String TEXT_STYLE_PROPERTY = "textStyle";

	private static final String DAY_INDEX_PRIOPERTY = "dayIndex";

	/**
	 * Element property that holds the generated color class added to a cell, read back by
	 * removeStyles.
	 */
	private static final String INJECT_COLOR_STYLE_PROPERTY = "injectColorStyle";

	private final TimesheetMonthAppearance appearance;
	private final TimesheetMonthHandler handler;
	private Element[] cells;

	
	/**
	 * The one cell now highlighted as SELECTED, or null; onDayClick clears its style before moving
	 * the highlight.
	 */
	private XElement selected;

	private String month;

	private String year;

	/**
	 * Days from the last update; a cell's stored index points into this array.
	 */
	private TimesheetCalendarDay[] days;
	public TimesheetMonth(TimesheetMonthHandler handler) {
		this(handler, new TimesheetMonthBaseAppearance(GWT.create(TimesheetMonthBaseAppearance.TimesheetMonthResources.class)));
	}

	protected TimesheetMonth(TimesheetMonthHandler handler, TimesheetMonthAppearance appearance) {
		this.appearance = appearance;
		this.handler = handler;
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		appearance.render(builder);

		// The element must exist before the day names are set and the date cells are looked up,
		// which both query getElement().
		setElement(XDOM.create(builder.toSafeHtml()));

		setAllowTextSelection(false);

		setDayNames();
		cells = Util.toElementArray(appearance.getDateCells(getElement()));

		// A tab index makes the element focusable, so it can receive the ONFOCUS event sunk below.
		getElement().setTabIndex(0);
		getElement().setAttribute("hideFocus", "true");

		// Without sinkEvents the browser never delivers these events to onBrowserEvent.
		sinkEvents(Event.ONCLICK | Event.ONDBLCLICK | Event.MOUSEEVENTS | Event.ONFOCUS);
	}

	

	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);
		// The base handler still runs when disabled; only the click, double-click and focus
		// handling is skipped.
		if (!isEnabled()) {
			return;
		}
		switch (event.getTypeInt()) {
		case Event.ONCLICK:
			onClick(event);
			break;
		case Event.ONDBLCLICK:
			onDoubleClick(event);
			break;
		case Event.ONFOCUS:
			onFocus(event);
			break;
		}
	}

	/**
	 * Expects a non-empty days array and a cells array that covers the leading blanks plus all the
	 * days, up to index 41. For example, if the first day's number is 3, then lc is 2, cells 0 and
	 * 1 become blank PREVIOUS cells, and days[0] goes into cell 2.
	 */
	public void update(TimesheetCalendarDay[] days, int weekCount, String year, String month) {
		this.days= days;
		this.month = month;
		this.year = year;
		selected = null;
		int totalDays = days.length;
		// leading empty cells before the first day of the month
		int lc = days[0].getNumber() - 1;
		totalDays += lc;
		int i = 0;
		for (; i < lc; i++) {
			appearance.onTextChange(cells[i], "");
			appearance.onUpdateDateStyle(cells[i], DayState.PREVIOUS, true);
			cells[i].setPropertyInt(DAY_INDEX_PRIOPERTY, -1);
			appearance.onUpdateDateStyle(cells[i], DayState.SELECTED, false);
			appearance.onUpdateDateStyle(cells[i], DayState.ACTIVE, false);
			// Old classes are removed on every pass, including blank cells, so colors from an
			// earlier month never stay on a reused cell.
			removeStyles(cells[i], INJECT_COLOR_STYLE_PROPERTY, TEXT_STYLE_PROPERTY);
		}
		for (; i < totalDays; i++) {
			TimesheetCalendarDay day = days[i - lc];
			// This stores the position in days, not in the grid, so a double click can map a cell
			// back to its day. Blank cells get -1.
			cells[i].setPropertyInt(DAY_INDEX_PRIOPERTY, i - lc);
			appearance.onTextChange(cells[i], ""+day.getDay());
			appearance.onUpdateDateStyle(cells[i], DayState.ACTIVE, true);
			appearance.onUpdateDateStyle(cells[i], DayState.PREVIOUS, false);
			appearance.onUpdateDateStyle(cells[i], DayState.NEXT, false);
			appearance.onUpdateDateStyle(cells[i], DayState.SELECTED, false);
			removeStyles(cells[i], INJECT_COLOR_STYLE_PROPERTY, TEXT_STYLE_PROPERTY);
			if (day.getColor()!=null) {
				// The day color is turned into a hex value and then into an injected CSS class.
				// Its name is stored on the cell so removeStyles can take it off later.
				String className = StyleUtils.injectColorStyle(ColorDelphiUtils.getHexColor(day.getColor()));
	    	cells[i].addClassName(className);
	    	cells[i].setPropertyString(INJECT_COLOR_STYLE_PROPERTY, className);
			}
			if (!Strings.isNullOrEmpty(day.getStyle())) {
				String textClass = GridUtils.getTextStyle(day.getStyle());
				cells[i].setPropertyString(TEXT_STYLE_PROPERTY, textClass);
				cells[i].addClassName(textClass);
			} 
		}
		// the grid always has 6 weeks of 7 days
		for (; i < 42; i++) {
			appearance.onTextChange(cells[i], "");
			appearance.onUpdateDateStyle(cells[i], DayState.NEXT, true);
			cells[i].setPropertyInt(DAY_INDEX_PRIOPERTY, -1);
			appearance.onUpdateDateStyle(cells[i], DayState.ACTIVE, false);
			appearance.onUpdateDateStyle(cells[i], DayState.SELECTED, false);
			removeStyles(cells[i], INJECT_COLOR_STYLE_PROPERTY, TEXT_STYLE_PROPERTY);
		}
		
	}

	private void handleDateDoubleClick(TimesheetCalendarDay day) {
		TimeSheetDaySettingsDialog dialog = new TimeSheetDaySettingsDialog(day, month, year);
		// Settings are saved only when the dialog closes with OK and a handler was given; any
		// other way of closing drops the changes.
		dialog.addDialogHideHandler(e -> { 
			if ((e.getHideButton() == Dialog.PredefinedButton.OK) && (handler!=null)) {
				handler.saveDaySettings(dialog.getNewSettings());
			}
		});
		dialog.show();
	}

	private void onClick(Event event) {
		event.preventDefault();
		XElement target = event.getEventTarget().cast();
		XElement pn = null;
		// Finds the date cell that holds the click target, checking up to two levels above it, so
		// a click on inner markup still selects the cell.
		if ((pn = target.findParent(appearance.dateSelector(), 2)) != null) {
			event.preventDefault();
			onDayClick(pn);
		}
	}

	private void onDayClick(XElement pn) {
		if (selected != null) {
			appearance.onUpdateDateStyle(selected, DayState.SELECTED, false);
		}
		appearance.onUpdateDateStyle(pn, DayState.SELECTED, true);
		selected = pn;
	}
	
	private void onDayDoubleClick(XElement e) {
		if (e==null) return;
		int index = e.getPropertyInt(DAY_INDEX_PRIOPERTY);
		// Blank leading and trailing cells store -1 and open no dialog.
		if (index < 0) return;
		handleDateDoubleClick(days[index]);
	}

	private void onDoubleClick(Event event) {
		event.preventDefault();
		XElement target = event.getEventTarget().cast();
		XElement pn = null;
		if ((pn = target.findParent(appearance.dateSelector(), 2)) != null) {
			event.preventDefault();
			onDayDoubleClick(pn);
		}
		
	}
	
	/**
	 * Each argument names an element property that holds a class name; empty or absent properties
	 * are skipped.
	 */
	private void removeStyles(Element el, String... styleProperties) {
		for (String stp: styleProperties) {
			String additionalStyle = el.getPropertyString(stp);
			if (!Strings.isNullOrEmpty(additionalStyle)) {
				el.removeClassName(additionalStyle);
			}
		}
		
	}

	private void setDayNames() {
		appearance.onUpdateDayOfWeeks(getElement(), new String[] { "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС" },
				6);

	}

	public interface TimesheetMonthHandler {
		void saveDaySettings(TimesheetCalendarDay newSettings);
	}
	

	
	
	

}
