/*
 * Shows RPC statistics events as a tree grid, with a text area that shows the extra parameters of
 * the selected row. Each batch passed to handleStatisticsEvents is filtered by accepted and turned
 * into models. Duplicate ids are skipped, and each new model takes its delta from earlier models
 * already in the store. An end event writes its duration into its begin row. A model with no
 * parent id becomes a new top-level row at the front, and a model with a parent id is nested under
 * that parent. After each batch, the oldest top-level rows beyond fifty are dropped.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.NumberCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.debugpanel.common.StatisticsEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.SimpleMasterDetailView;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModel;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModelFactory;

public class DebugStatisticsTreeView extends BaseDebugStatisticsView {
	/**
	 * Its implementation comes from GWT.create; the id provider is the key that every
	 * findModelWithKey lookup in the store uses.
	 */
	interface StatisticsModelProperties extends PropertyAccess<StatisticsModel> {
		ModelKeyProvider<StatisticsModel> id();
		ValueProvider<StatisticsModel, String> name();
		ValueProvider<StatisticsModel, Double> millis();
		ValueProvider<StatisticsModel, Number> delta();
	}

	/**
	 * Renders the millis value as a date through StatisticUtils.formatDate, and escapes the result
	 * before it goes into the HTML.
	 */
	private static class NativeDateCell extends AbstractCell<Double> {
		private NativeDateCell() {
			super();
		}

		@Override
		public void render(Cell.Context context, Double value, SafeHtmlBuilder sb) {
			sb.appendEscaped(StatisticUtils.formatDate(value));
		}
	}

	private static final StatisticsModelProperties properties = GWT.create(StatisticsModelProperties.class);

	private AbiGrid<StatisticsModel> grid;
	private TreeStore<StatisticsModel> store;
	private final TextArea detailsText = new TextArea();
	/**
	 * Counts top-level rows only; nested child rows are not counted.
	 */
	private static final int MAX_STORE_SIZE = 50;

	public DebugStatisticsTreeView() {
		super();

		detailsText.setAllowTextSelection(true);
		detailsText.setBorders(false);
		detailsText.setShadow(false);

		store = new TreeStore<StatisticsModel>(properties.id());

		List<ColumnConfig<StatisticsModel, ?>> columns = new ArrayList<ColumnConfig<StatisticsModel, ?>>();

		columns.add(new ColumnConfig<>(properties.name(), 100, "Действие"));

		ColumnConfig<StatisticsModel, Double> millisColumn = new ColumnConfig<>(properties.millis(), 100, "Время");
		millisColumn.setCell(new NativeDateCell());
		columns.add(millisColumn);

		ColumnConfig<StatisticsModel, Number> deltaColumn = new ColumnConfig<>(properties.delta(), 120, "Длительность (мс)");
		deltaColumn.setCell(new NumberCell(NumberFormat.getFormat("#.##")));
		columns.add(deltaColumn);

		ColumnModel<StatisticsModel> cm = new ColumnModel<StatisticsModel>(columns);

		grid = new AbiGrid<StatisticsModel>(store, cm, columns.get(0));
		grid.getView().setAutoExpandColumn(columns.get(0));
		// With sorting off, rows stay in store order, so the newest top-level event stays first.
		grid.getView().setSortingEnabled(false);
		grid.getView().setTrackMouseOver(false);

		grid.getSelectionModel().addSelectionHandler(new SelectionHandler<StatisticsModel>() {

			@Override
			public void onSelection(SelectionEvent<StatisticsModel> event) {
				StatisticsModel selected = event.getSelectedItem();
				// A null selection clears the details area instead of calling into a missing
				// model.
				if (selected == null)
					detailsText.reset();
				else
					detailsText.setText(selected.getExtraParameters().toString());
			}
		});

		SimpleMasterDetailView simpleMasterDetailView = new SimpleMasterDetailView(grid, detailsText, false);
		initWidget(simpleMasterDetailView.asWidget());
	}

	private StatisticsModel toModel(StatisticsEvent event) {
		return StatisticsModelFactory.create(event);
	}

	@Override
	protected boolean accepted(StatisticsEvent event) {
		// фильтруем сообщения
		if (!event.getSubSystem().equals("rpc"))
			return false;

		// Drops calls whose method name starts with RemoteLoggerService, so those calls never
		// reach the tree.
		if (event.getExtraParameter("method") != null) {
			String method = (String) event.getExtraParameter("method");
			if (method.startsWith("RemoteLoggerService"))
				return false;
		}

		return true;
	}

	@Override
	protected void handleStatisticsEvents(StatisticsEvent[] events) {
		for (StatisticsEvent event : events) {
			if (accepted(event)) {
				StatisticsModel model = toModel(event);
				// The factory can return null, and such events are skipped.
				if (model == null)
					continue;

				// An id already in the store means the event was delivered before, so the first
				// copy is kept.
				if (store.findModelWithKey(model.getId()) != null) {
					continue;
				}

				String[] prevIds = model.getPrevIds();
				// setDeltaFrom is called once for each earlier id found in the store, in array
				// order; ids not yet in the store are ignored.
				for (String prevId : prevIds) {
					StatisticsModel prev = store.findModelWithKey(prevId);
					if (prev != null)
						model.setDeltaFrom(prev);
				}

				// For example, a begin at 1200.0 ms and an end at 1500.0 ms give the begin a delta
				// of 300.0, and update redraws its row.
				if ("end".equals(model.getType())) {
					StatisticsModel begin = store.findModelWithKey(model.getPrevIdBy("begin"));
					if (begin != null) {
						begin.setDelta(model.getMillis() - begin.getMillis());
						store.update(begin);
					}
				}

				String parentId = model.getParentId();
				// Inserting at index 0 puts the newest root first; a child whose parent is not in
				// the store is dropped.
				if (parentId == null)
					store.insert(0, model);
				else {
					StatisticsModel parent = store.findModelWithKey(parentId);
					if (parent != null)
						store.add(parent, model);
				}
			}
		}

		// With 53 roots the excess is 3, and the row at index 50 is removed three times, because
		// each removal shifts the next row into that index. Children are removed before their
		// root.
		if (store.getRootCount() > MAX_STORE_SIZE) {
			int excess = store.getRootCount() - MAX_STORE_SIZE;
			int i = 0;
			while (i < excess) {
				StatisticsModel item = store.getChild(MAX_STORE_SIZE);
				store.removeChildren(item);
				store.remove(item);
				i++;
			}
		}
	}

	@Override
	public void reset() {
		// The store is cleared between the setActive(false) and setActive(true) calls.
		setActive(false);
		store.clear();
		setActive(true);
	}

}
