/*
 * Shows a running log of debug statistics events in a paged live grid, with a details pane for the
 * selected row. handleStatisticsEvents turns each incoming event into a model and skips ids
 * already logged. It links each new model to earlier events by its previous ids and appends it to
 * the in-memory list store. Begin events wait in begins until a matching end sets their duration.
 * The grid never holds that list directly: a local paging loader slices it on request, reloading
 * after each batch while visible, on attach and on reset.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.NumberCell;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.debugpanel.common.StatisticsEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.loader.DataProxy;
import com.sencha.gxt.data.shared.loader.PagingLoadConfig;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;
import com.sencha.gxt.data.shared.loader.PagingLoader;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.LiveGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.SimpleMasterDetailView;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModel;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModelFactory;

public class DebugStatisticsLogView extends BaseDebugStatisticsView {
	/**
	 * Created through GWT.create below; each method maps a grid column or the row key onto a
	 * StatisticsModel property, and id() keys the rows of gridStore.
	 */
	interface StatisticsModelProperties extends PropertyAccess<StatisticsModel> {

		ValueProvider<StatisticsModel, Number> delta();

		ValueProvider<StatisticsModel, String> evtGroup();

		ValueProvider<StatisticsModel, Map<String, Object>> extraParameters();

		ModelKeyProvider<StatisticsModel> id();

		ValueProvider<StatisticsModel, Double> millis();

		ValueProvider<StatisticsModel, String> name();

		ValueProvider<StatisticsModel, String> subSystem();

		ValueProvider<StatisticsModel, String> type();
	}

	/**
	 * Renders the millis column through StatisticUtils.formatDate, escaping the text before it
	 * enters the cell HTML.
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

	private final Grid<StatisticsModel> grid;

	/**
	 * Every accepted model in arrival order; this is the only data the paging proxy slices for the
	 * grid.
	 */
	private final List<StatisticsModel> store;
	/**
	 * Begin events still waiting for their end; an entry leaves as soon as an end event resolves
	 * it.
	 */
	private final List<StatisticsModel> begins;
	/**
	 * Holds only the rows of pages the live view has loaded, not the whole log.
	 */
	private final ListStore<StatisticsModel> gridStore;
	private final PagingLoader<PagingLoadConfig, PagingLoadResult<StatisticsModel>> gridLoader;

	private final LiveGridView<StatisticsModel> liveGridView;

	private final TextArea detailsText = new TextArea();

	public DebugStatisticsLogView() {

		detailsText.setAllowTextSelection(true);
		detailsText.setEmptyText("");
		detailsText.setBorders(false);

		store = new ArrayList<StatisticsModel>();
		begins = new ArrayList<StatisticsModel>();

		gridStore = new ListStore<StatisticsModel>(properties.id());

		// The proxy answers synchronously from store, so no request leaves the browser; offset and
		// total are read from loadConfig and store, so the two setters below change nothing.
		gridLoader = new PagingLoader<PagingLoadConfig, PagingLoadResult<StatisticsModel>>(
				new DataProxy<PagingLoadConfig, PagingLoadResult<StatisticsModel>>() {
					@Override
					public void load(final PagingLoadConfig loadConfig,
							Callback<PagingLoadResult<StatisticsModel>, Throwable> callback) {
						callback.onSuccess(new PagingLoadResult<StatisticsModel>() {

							private static final long serialVersionUID = -7779991985375351334L;

							@Override
							public List<StatisticsModel> getData() {
								// An empty log returns an empty list before any subList bounds are
								// computed.
								if (store.size() == 0) {
									return Collections.emptyList();
								}
								// Clamps both ends to the list size and copies the slice, so later
								// appends cannot change a page already returned. Example: 120
								// models, offset 100 and limit 50 give subList(100, 120).
								return new ArrayList<StatisticsModel>(
										store.subList(
												Math.min(loadConfig.getOffset(), store.size()),
												loadConfig.getOffset() + loadConfig.getLimit()
														< store.size() ? loadConfig.getOffset()
														+ loadConfig.getLimit() : store.size()));
							}

							@Override
							public int getOffset() {
								return loadConfig.getOffset();
							}

							@Override
							public int getTotalLength() {
								return store.size();
							}

							@Override
							public void setOffset(int offset) {
							}

							@Override
							public void setTotalLength(int totalLength) {
							}
						});
					}
				});
		// Sorting stays local and is also switched off on every column below, so rows keep arrival
		// order.
		gridLoader.setRemoteSort(false);

		List<ColumnConfig<StatisticsModel, ?>> columns = new ArrayList<ColumnConfig<StatisticsModel, ?>>();
		columns.add(new ColumnConfig<StatisticsModel, String>(properties.name(), 100, "Действие"));
		ColumnConfig<StatisticsModel, Double> millisColumn = new ColumnConfig<StatisticsModel, Double>(properties.millis(), 100, "Время");
		millisColumn.setCell(new NativeDateCell());
		columns.add(millisColumn);
		ColumnConfig<StatisticsModel, Number> timeColumn = new ColumnConfig<StatisticsModel, Number>(properties.delta(), 120, "Длительность (мс)");
		// The pattern #.## shows at most two decimals and drops trailing zeros, so 3.0 displays as
		// 3.
		timeColumn.setCell(new NumberCell(NumberFormat.getFormat("#.##")));
		columns.add(timeColumn);
		columns.add(new ColumnConfig<StatisticsModel, String>(properties.type(), 100, "Тип"));
		ColumnConfig<StatisticsModel, String> groupColumn = new ColumnConfig<StatisticsModel, String>(properties.evtGroup(), 100, "Группа");
		columns.add(groupColumn);

		ColumnModel<StatisticsModel> cm = new ColumnModel<StatisticsModel>(columns);

		for (ColumnConfig<StatisticsModel, ?> column : cm.getColumns()) {
			column.setSortable(false);
		}

		liveGridView = new LiveGridView<StatisticsModel>();
		liveGridView.setForceFit(true);
		liveGridView.setAutoExpandColumn(columns.get(0));
		// The live view caches 50 rows and asks the loader for further pages as the user scrolls.
		liveGridView.setCacheSize(50);

		grid = new Grid<StatisticsModel>(gridStore, cm);

		grid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
		// Single selection: the chosen row's extra parameters appear in the details area, and
		// clearing the selection empties it.
		grid.getSelectionModel().addSelectionHandler(new SelectionHandler<StatisticsModel>() {
			@Override
			public void onSelection(SelectionEvent<StatisticsModel> event) {
				StatisticsModel selected = event.getSelectedItem();

				if (selected == null) {
					detailsText.reset();
				} else {
					detailsText.setText(selected.getExtraParameters().toString());
				}
			}
		});
		grid.setLoadMask(true);
		grid.setLoader(gridLoader);

		grid.setView(liveGridView);

		SimpleMasterDetailView simpleMasterDetailView = new ru.ralvotec.abi.common.gwt.client.widgets.SimpleMasterDetailView(grid, detailsText, false);
		initWidget(simpleMasterDetailView.asWidget());
	}

	/**
	 * Linear scan of the open begins by id; a null key returns null without searching.
	 */
	private StatisticsModel findBeginModelWithKey(String key) {
		if (key == null) {
			return null;
		}

		for (StatisticsModel sm : begins) {
			if (key.equals(sm.getId())) {
				return sm;
			}
		}

		return null;
	}

	/**
	 * Same linear scan over the whole log; used both to drop duplicate ids and to resolve previous
	 * ids.
	 */
	private StatisticsModel findModelWithKey(String key) {
		if (key == null) {
			return null;
		}

		for (StatisticsModel sm : store) {
			if (key.equals(sm.getId())) {
				return sm;
			}
		}

		return null;
	}

	private StatisticsModel toModel(StatisticsEvent event) {
		return StatisticsModelFactory.create(event);
	}

	/**
	 * Reloads only while attached and visible; otherwise new rows wait until onAttach loads them.
	 */
	private void updateData() {
		if (isAttached() && isVisible())
			gridLoader.load();
	}

	@Override
	protected void handleStatisticsEvents(StatisticsEvent[] events) {
		for (StatisticsEvent event : events) {
			StatisticsModel model = toModel(event);
			// An event whose id already appears in the log is ignored, so replayed events are not
			// listed twice.
			if (model != null && findModelWithKey(model.getId()) == null) {

				String[] prevIds = model.getPrevIds();

				if (prevIds != null && prevIds.length > 0) {
					// setDeltaFrom is called once for each previous id found in the log, in array
					// order; ids not logged yet are skipped.
					for (String prevId : prevIds) {
						StatisticsModel prev = findModelWithKey(prevId);
						if (prev != null) {
							model.setDeltaFrom(prev);
						}
					}
				}
				// An "end" event closes its matching "begin" and sets the begin's total duration
				if ("end".equals(model.getType())) {
					StatisticsModel begin = findBeginModelWithKey(model.getPrevIdBy("begin"));
					if (begin != null) {
						// Example: a begin at 1000 ms and its end at 1250 ms give the begin row a
						// delta of 250.
						begin.setDelta(model.getMillis() - begin.getMillis());
						begins.remove(begin);
					}
				}

				// Only begin rows are tracked for pairing; the row itself goes into the log
				// whatever its type.
				if ("begin".equals(model.getType())) {
					begins.add(model);
				}
				store.add(model);
			}
		}
		// One reload per batch rather than per event.
		updateData();
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		// Deferred until after the current browser event; then the view refreshes and the loader
		// fills the grid from the log kept while detached.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				liveGridView.refresh(true);
				gridLoader.load();
			}
		});
	}

	@Override
	public void reset() {
		// Clears both lists between the setActive calls, then loads so the grid shows an empty
		// page.
		setActive(false);
		store.clear();
		begins.clear();

		gridLoader.load();

		setActive(true);
	}
}
