/*
 * Lays out described widgets as draggable portlets in a portal with equal-width columns, and
 * reports new positions to a handler after each drop. The column count is one more than the
 * largest requested column index. Widgets are sorted by row and appended in that order, so order
 * within a column follows the rows, not their exact values. Each portlet stores its widget id
 * under a data key, which drop handling reads back while walking the affected columns. onActivated
 * and onDeactivated pass through to wrapped BaseWidget instances.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.Portlet;
import com.sencha.gxt.widget.core.client.Resizable;
import com.sencha.gxt.widget.core.client.container.PortalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.PortalDropEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Dashboard extends Composite {
	/**
	 * Mutable position sent to the handler: widget id, column index, and index within that column.
	 */
	public static class WidgetPosition {
		private int column;
		private int row;
		private int widgetId;

		public WidgetPosition(int widgetId, int column, int row) {
			this.widgetId = widgetId;
			this.column = column;
			this.row = row;
		}

		public int getWidgetId() {
			return widgetId;
		}

		public void setWidgetId(int widgetId) {
			this.widgetId = widgetId;
		}

		public int getColumn() {
			return column;
		}

		public void setColumn(int column) {
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public void setRow(int row) {
			this.row = row;
		}
	}

	/**
	 * Immutable description of one widget: its id, requested column and row, portlet height,
	 * whether it can be resized, title, and content.
	 */
	public static class DashboardWidget implements IsWidget {

		private final int id;
		private final int column;
		private final int row;
		private final int height;
		private final boolean resizable;
		private final String title;
		private final Widget widget;

		public DashboardWidget(int id, int column, int row, int height, boolean resizable, String title, Widget widget) {
			this.id = id;
			this.column = column;
			this.row = row;
			this.height = height;
			this.resizable = resizable;
			this.title = title;
			this.widget = widget;
		}

		public int getId() {
			return id;
		}

		public int getColumn() {
			return column;
		}

		public int getRow() {
			return row;
		}

		public int getHeight() {
			return height;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public Widget asWidget() {
			return widget;
		}

		public boolean isResizable() {
			return resizable;
		}

	}

	public interface WidgetPositionChangeHandler {
		void onWidgetPositionChange(WidgetPosition[] positions);
	}

	private static final String WIDGET_ID = "widget_id";

	private final PortalLayoutContainer portal;

	/**
	 * Every portlet created, in sorted order; findPortlet scans this list for the current position
	 * of each portlet.
	 */
	private final List<Portlet> portlets = new ArrayList<Portlet>();
	/**
	 * createWidgets sorts this list in place, so the caller's list is reordered too.
	 */
	private final List<DashboardWidget> widgets;
	private final WidgetPositionChangeHandler widgetStateHandler;

	public Dashboard(List<DashboardWidget> widgets, WidgetPositionChangeHandler widgetStateHandler) {
		this.widgets = widgets;
		this.widgetStateHandler = widgetStateHandler;

		// Example: widgets in columns 0, 2 and 1 give 3 columns. An empty list gives 1 column.
		portal = new PortalLayoutContainer(calculateColumnsCount());

		// Example: with 3 columns, each gets the fraction 0.333 of the width.
		float columnWidth = 1.0f / portal.getColumnCount();
		for (int i = 0; i < portal.getColumnCount(); i++) {
			portal.setColumnWidth(i, columnWidth);
		}

		initWidget(portal);

		createWidgets();

		portal.addDropHandler(new PortalDropEvent.PortalDropHandler() {
			@Override
			public void onDrop(PortalDropEvent event) {
				int widgetId = event.getPortlet().getData(WIDGET_ID);

				/**
				 * Пересчитываем позиции порлетов, начиная с наименьшей затронутой строки
				 */
				List<WidgetPosition> changedPositions = new ArrayList<WidgetPosition>();

				// If the portlet stayed in its column, only rows from the smaller of the old and
				// new index onward can have moved. For example, a move from row 4 to row 1 rescans
				// from row 1. If it changed columns, the source column is rescanned from the old
				// row, where later portlets moved up, and the target column from the drop row,
				// where later portlets moved down.
				if (event.getStartColumn() == event.getColumn()) {
					checkMovedPortlets(event.getColumn(),
							event.getStartRow() < event.getRow() ? event.getStartRow() : event.getRow(),
							changedPositions);
				} else {
					checkMovedPortlets(event.getStartColumn(), event.getStartRow(), changedPositions);
					checkMovedPortlets(event.getColumn(), event.getRow(), changedPositions);
				}

				// Portlets above the rescanned rows are not reported because their positions did
				// not change.
				widgetStateHandler.onWidgetPositionChange(changedPositions.toArray(new WidgetPosition[0]));
			}
		});
	}

	/**
	 * Walks down one column from startRow and records one position per portlet, stopping at the
	 * first empty index, which is the end of the column. Example: if column 1 holds indices 0 to 3
	 * and startRow is 2, it adds positions for indices 2 and 3, then stops when it finds nothing
	 * at index 4.
	 */
	protected void checkMovedPortlets(int startColumn, int startRow, List<WidgetPosition> changedPositions) {
		Portlet portlet;
		do {
			portlet = findPortlet(startColumn, startRow);
			if (portlet != null) {
				changedPositions.add(new WidgetPosition(portlet.getData(WIDGET_ID), startColumn, startRow++));
			}
		} while (portlet != null);
	}

	/**
	 * Linear scan by the portal's current column and index; returns null when no portlet is at
	 * that spot.
	 */
	protected Portlet findPortlet(int column, int row) {
		for (Portlet p : portlets) {
			if (portal.getPortletColumn(p) == column && portal.getPortletIndex(p) == row) {
				return p;
			}
		}
		return null;
	}

	private int calculateColumnsCount() {
		int maxColumnIndex = 0;
		for (DashboardWidget desc : widgets) {
			if (desc.getColumn() > maxColumnIndex) {
				maxColumnIndex = desc.getColumn();
			}
		}

		return maxColumnIndex + 1;
	}

	private void createWidgets() {
		// Collections.sort is stable, so widgets with the same row keep their input order.
		Collections.sort(widgets, (d1, d2) -> Integer.compare(d1.getRow(), d2.getRow()));

		for (DashboardWidget widget : widgets) {
			int column;
			int maxColumnIndex = portal.getColumnCount() - 1;
			if (widget.getColumn() > maxColumnIndex) {
				column = maxColumnIndex;
			} else {
				column = widget.getColumn();
			}
			Portlet portlet = createPortlet(widget);
			portlets.add(portlet);
			if (widget.isResizable()) {
				// Only the south edge can be dragged, so the user can change the height but not
				// the width.
				new Resizable(portlet, Resizable.Dir.S);
			}
			// The portal appends to the column, so a widget's index is its order among that
			// column's widgets, not its row value. Rows 0 and 5 in one column become indices 0 and
			// 1.
			portal.add(portlet, column);

		}
	}

	private Portlet createPortlet(DashboardWidget widget) {
		Portlet portlet = new Portlet();
		portlet.setData(WIDGET_ID, widget.getId());
		portlet.setHeadingText(widget.getTitle());

		portlet.add(widget.asWidget());

		portlet.setHeight(widget.getHeight());
		portlet.setCollapsible(true);
		portlet.setAnimCollapse(false);

		return portlet;
	}

	/**
	 * Only content that is a BaseWidget is notified; other content is skipped.
	 */
	public void onActivated() {
		for (DashboardWidget widget : widgets) {
			if (widget.asWidget() instanceof BaseWidget) {
				((BaseWidget<?>) widget.asWidget()).onActivated();
			}
		}
	}

	public void onDeactivated() {
		for (DashboardWidget widget : widgets) {
			if (widget.asWidget() instanceof BaseWidget) {
				((BaseWidget<?>) widget.asWidget()).onDeactivated();
			}
		}
	}
}
