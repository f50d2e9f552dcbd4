/*
 * Shows a grid of server log records around one chosen entry, loaded from LogRest.getLogContext,
 * with a details pane that fills when a row is selected. onLoad triggers the first loadData, which
 * refills the store with the configured number of records before and after the entry. moreBefore
 * and moreAfter extend the list from its current top or bottom record by the amount stored on
 * their split buttons. doSearch records matching ids in foundIds. The grid's row style function
 * reads foundIds and logEntry to highlight rows.
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.button.SplitButton;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.TypeAheadTextField;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.modules.logging.rest.LogContextRequest;
import ru.ralvotec.abi.modules.logging.rest.LogRest;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class LogEntryContextView extends CompositeLayout {
	
	/**
	 * Key under which each split button and menu item stores its record count as component data.
	 */
	private static final String CONTEXT_SIZE_DATA_KEY = "contextSize";
	
	public interface LogEntryContextViewResources extends AbiCommonResources {
		
		/**
		 * The _injected array initializer calls ensureInjected when the interface is initialized,
		 * so the stylesheet is in the page before any row style is applied.
		 */
		LogEntryContextViewResources INSTANCE = GWT.create(LogEntryContextViewResources.class);
		Styles CSS = INSTANCE.css();
		@SuppressWarnings("unused")
		boolean[] _injected = {
				INSTANCE.css().ensureInjected() };
		
		@ClientBundle.Source("LogEntryContextView.css")
		@CssResource.Import({
				AbiGrid.AbiGridAppearance.AbiGridStyle.class })
		Styles css();
		
		public interface Styles extends CssResource {

			String contextRow();

			String foundRow();

		}
		
	}
	
	private static final LogEntryContextViewResources.Styles css = LogEntryContextViewResources.INSTANCE.css();
	
	private CompositeGrid<ServerLogModel> grid;
	private LogDetailsWidget details;
	private ServerLogModel logEntry;
	private int beforeRecordsCount;
	private int afterRecordsCount;
	private Component increaseBeforeContextButton;
	private Component increaseAfterContextButton;
	private Set<String> foundIds = new HashSet<>();
	private CheckBox caseSensitiveSearch;
	private CheckBox regexpSearch;
	private String lowerCaseValue;
	private CheckBox filterByContextThread;
	
	/**
	 * contextSize sets both initial counts. The counts never change afterwards, so toggling the
	 * thread filter reloads with the original size and discards records added by moreBefore or
	 * moreAfter.
	 */
	public LogEntryContextView(ServerLogModel logEntry, int contextSize) {
		this.logEntry = logEntry;
		this.beforeRecordsCount = contextSize;
		this.afterRecordsCount = contextSize;
		Widget container = UI.containers().dock()
				.center(UI.containers().vertical()
						.add(UI.toolbar()
								.widget(increaseBeforeContextButton = createIncreaseContextButton("в начале", this::moreBefore))
								.widget(increaseAfterContextButton = createIncreaseContextButton("в конце", this::moreAfter))
								.separator()
								.label("Поиск:")
								.widget(new TypeAheadTextField()).w(250)
										.onValueChanged(this::doSearch)
								.widget(caseSensitiveSearch = new CheckBox("С учетом регистра"))
								.widget(regexpSearch = new CheckBox("Регулярное выражение"))
								.separator()
								.label("Фильтр:")
								.widget(filterByContextThread = new CheckBox("В потоке контекста"))
										.onValueChanged(v -> loadData())
								.build())
						.add(grid = UI.grid(ServerLogModel.class)
								.key(ServerLogModel::getId)
								.gridSortable(false)
								.column("Дата/время", ServerLogModel::getTimestamp, 200).label(LogViewUtils::logTimestampToString)
								.column("Уровень", ServerLogModel::getLevel, 70).label(LogViewUtils::levelNumberToString)
								.column("Поток", ServerLogModel::getThread, 200)
								.column("Логер", ServerLogModel::getLogger, 450)
								.column("Сообщение", ServerLogModel::getMessage)
								.onSelected(this::onLogEntrySelected)
								.build(), 1, 1))
				.bottom("Детальная информация", details = new LogDetailsWidget(), 200)
				.build();
		// Rows are styled by id rather than by index, so highlights stay correct after records are
		// prepended.
		grid.getView().setViewConfig(new GridViewConfig<ServerLogModel>() {
			
			@Override
			public String getRowStyle(ServerLogModel model, int rowIndex) {
				String styles = "";
				// The anchor row gets contextRow and a search match gets foundRow; when both
				// apply, the space keeps the class names separate. Other rows get an empty style.
				if (model.getId().equals(logEntry.getId())) {
					styles += css.contextRow();
				}
				if (foundIds.contains(model.getId())) {
					styles += " " + css.foundRow();
				}
				return styles;
			}
			
			@Override
			public String getColStyle(ServerLogModel model, ValueProvider<? super ServerLogModel, ?> valueProvider, int rowIndex, int colIndex) {
				// Returning null adds no per-column style.
				return null;
			}
		});
		
		initWidget(container);
	}
	
	@Override
	protected void onLoad() {
		super.onLoad();
		
		// Data is loaded when the widget is attached, not when it is constructed.
		loadData();
	}
	
	private void loadData() {
		// Clearing first means each reload replaces the rows instead of adding to them.
		grid.getStore().clear();
		
		LogContextRequest logRequest = new LogContextRequest();
		logRequest.setId(logEntry.getId());
		// When the thread filter is checked, only records from the anchor entry's thread are
		// requested.
		if (filterByContextThread.getValue()) {
			logRequest.setThread(logEntry.getThread());
		}
		logRequest.setBeforeRecordsCount(beforeRecordsCount);
		logRequest.setAfterRecordsCount(afterRecordsCount);
		LogRest.$.getLogContext(logRequest)
				.mask(this)
				.success(response -> {
					grid.getStore().addAll(response.getData());
					// The anchor row is located by key after the rows are added, then focused in a
					// deferred task so that the grid has rendered the new rows first.
					showContextRow();
				});
	}
	
	private void showContextRow() {
		ServerLogModel contextModelInStore = grid.getStore().findModelWithKey(logEntry.getId());
		Scheduler.get().scheduleDeferred(() -> grid.getView().focusRow(grid.getStore().indexOf(contextModelInStore)));
	}
	
	private void moreBefore() {
		// The current top record becomes the anchor, so each click reaches further back from what
		// is already shown.
		ServerLogModel topRecord = grid.getStore().get(0);
		LogContextRequest logRequest = new LogContextRequest();
		logRequest.setId(topRecord.getId());
		if (filterByContextThread.getValue()) {
			logRequest.setThread(logEntry.getThread());
		}
		// Asks for as many earlier records as the button holds (50, 100 or 500) and none after.
		logRequest.setBeforeRecordsCount(increaseBeforeContextButton.getData(CONTEXT_SIZE_DATA_KEY));
		logRequest.setAfterRecordsCount(0);
		LogRest.$.getLogContext(logRequest)
				.success(response -> {
					List<ServerLogModel> data = response.getData();
					// The response is treated as ending with the anchor record, which is already
					// in the store, so that record is dropped. For example, 51 returned records
					// insert 50 at index 0, and fewer than 2 returned records add nothing.
					if (data.size() < 2) {
						return;
					}
					grid.getStore().addAll(0, data.subList(0, data.size() - 1));
				});
	}
	
	private void moreAfter() {
		LogContextRequest logRequest = new LogContextRequest();
		ListStore<ServerLogModel> store = grid.getStore();
		// The current bottom record becomes the anchor for fetching later records.
		ServerLogModel bottomRecord = store.get(store.size() - 1);
		logRequest.setId(bottomRecord.getId());
		if (filterByContextThread.getValue()) {
			logRequest.setThread(logEntry.getThread());
		}
		logRequest.setBeforeRecordsCount(0);
		logRequest.setAfterRecordsCount(increaseAfterContextButton.getData(CONTEXT_SIZE_DATA_KEY));
		LogRest.$.getLogContext(logRequest)
				.success(response -> {
					List<ServerLogModel> data = response.getData();
					if (data.size() < 2) {
						return;
					}
					// The response is treated as starting with the anchor record, so the first
					// element is skipped and the rest are appended. For example, 101 returned
					// records append 100.
					grid.getStore().addAll(data.subList(1, data.size()));
				});
	}
	
	/**
	 * Details come from a separate getDetails call by id, and the returned model is what the
	 * details pane shows.
	 */
	private void onLogEntrySelected(ServerLogModel selection) {
		LogRest.$.getDetails(selection.getId())
				.success(details::showFor);
	}
	
	private Component createIncreaseContextButton(String titlePostfix, Runnable action) {
		SplitButton button = new SplitButton("+ 50 " + titlePostfix);
		// The default of 50 matches the first menu item.
		button.setData(CONTEXT_SIZE_DATA_KEY, 50);
		button.addSelectHandler(e -> action.run());
		Menu contextSizeMenu = new Menu();
		contextSizeMenu.add(createContextSizeMenuItem("+ 50 " + titlePostfix, 50));
		contextSizeMenu.add(createContextSizeMenuItem("+ 100 " + titlePostfix, 100));
		contextSizeMenu.add(createContextSizeMenuItem("+ 500 " + titlePostfix, 500));
		button.setMenu(contextSizeMenu);
		// Choosing a menu item makes its label and size the button's new default and runs the
		// action at once. For example, after picking "+ 500", later clicks on the main button also
		// load 500.
		contextSizeMenu.addSelectionHandler(e -> {
			MenuItem selectedMenuItem = (MenuItem) e.getSelectedItem();
			button.setText(selectedMenuItem.getText());
			button.setData(CONTEXT_SIZE_DATA_KEY, selectedMenuItem.getData(CONTEXT_SIZE_DATA_KEY));
			action.run();
		});
		
		return button;
	}
	
	private MenuItem createContextSizeMenuItem(String text, int size) {
		MenuItem menuItem = new MenuItem(text);
		menuItem.setData(CONTEXT_SIZE_DATA_KEY, size);
		return menuItem;
	}
	
	/**
	 * Searches only the records already in the store and highlights those whose logger or message
	 * matches. The first match is focused.
	 */
	private void doSearch(String value) {
		// Values shorter than 3 characters clear the highlights. The grid is refreshed only if
		// something was highlighted before.
		if (Strings.isNullOrEmpty(value) || value.length() < 3) {
			if (!foundIds.isEmpty()) {
				foundIds.clear();
				grid.getStore().fireEvent(new StoreUpdateEvent(grid.getStore().getAll()));
			}
			return;
		}

		foundIds.clear();
		lowerCaseValue = value.toLowerCase();
		RegExp regExp = null;
		// A pattern that fails to compile leaves regExp null, so the search falls back to plain
		// substring matching.
		if (regexpSearch.getValue()) {
			try {
				regExp = RegExp.compile(value);
			} catch (Exception e) {
				// cannot compile
			}
		}
		List<ServerLogModel> found = new ArrayList<>();
		for (ServerLogModel m : grid.getStore().getAll()) {
			if (regExp != null) {
				// The pattern is compiled without flags, so the case-sensitivity checkbox has no
				// effect in regular-expression mode.
				if (!regExp.test(m.getLogger()) && !regExp.test(m.getMessage())) {
					continue;
				}
				found.add(m);
			} else {
				if (caseSensitiveSearch.getValue()) {
					if (!m.getLogger().contains(value) && !m.getMessage().contains(value)) {
						continue;
					}
					found.add(m);
				} else {
					// Case-insensitive mode lowercases both the search value and each field before
					// testing for a substring.
					if (!m.getLogger().toLowerCase().contains(lowerCaseValue) && !m.getMessage().toLowerCase().contains(lowerCaseValue)) {
						continue;
					}
					found.add(m);
				}

			}
		}
		if (!found.isEmpty()) {
			found.forEach(e -> foundIds.add(e.getId()));
			// Only the first match in store order is focused.
			grid.getView().focusRow(grid.getStore().indexOf(found.get(0)));
		}
		// Firing an update for every model makes the grid re-render its rows, which reapplies
		// getRowStyle with the new foundIds.
		grid.getStore().fireEvent(new StoreUpdateEvent(grid.getStore().getAll()));
	}
	
}
