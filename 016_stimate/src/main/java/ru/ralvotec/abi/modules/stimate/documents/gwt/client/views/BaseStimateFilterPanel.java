/*
 * A filter panel that adds two things to its base panel: named filter templates stored on the
 * server and a back/forward history of applied filters. The toolbar holds "<", a menu button
 * showing the current template name, ">", and the apply button. Template list, save, load and
 * delete all go through one HandleSamples request shape that differs by command and name.
 * currentFilter holds the selected template name; it drives the button caption and the delete
 * item, and any completed grid edit clears it. Arrow buttons are enabled from a bit mask that the
 * server returns after a filter is applied or loaded.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.PromptMessageBox;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;

@SuppressWarnings("unused")
public class BaseStimateFilterPanel<M extends StimateFieldProperty> extends SimpleStimateFilterPanel<M> implements SelectionHandler<Item> {

	/**
	 * Bit 1 enables "<" and bit 2 enables ">": mask "3" enables both, and mask "2" enables only
	 * ">".
	 */
	private static final int PREV_FILTER_BUTTON_STATE_MASK = 1;
	private static final int NEXT_FILTER_BUTTON_STATE_MASK = 2;
	private TextButton loadPreviousFilterButton;
	private TextButton loadNextFilterButton;
	/**
	 * This item is created once and compared by identity in onSelection, so redrawMenu re-adds the
	 * same instance each time.
	 */
	private final MenuItem storeFilterMenuItem;

	private final MenuItem deleteStoredFilterMenuItem;
	private String path;
	/**
	 * null means no template is selected; it is set by setFilter and cleared by unsetFilter.
	 */
	private String currentFilter;
	private AbiMenu menu;
	private TextButton storedFiltersButton;

	public interface I18n extends Messages {
		I18n MESSAGES = GWT.create(I18n.class);

		@DefaultMessage("Применить")
		String applyFilters();

		@DefaultMessage("Загрузить")
		String applyStoredFilter();

		@DefaultMessage("Очистить")
		String clearFilters();

		@DefaultMessage("Удалить ")
		String deleteStoredFilter();

		@DefaultMessage("Удаление сохраненных параметров фильтра")
		String deletingStoredFilter();

		@DefaultMessage("Сохранить настройки")
		String storeFilter();

		@DefaultMessage("Сохранение параметров фильтра")
		String storingFilter();

		@DefaultMessage("Условия выборки")
		String filterButtonPlaceholder();

		@DefaultMessage("Предыдущий")
		String prevFilter();

		@DefaultMessage("Следующий")
		String nextFilter();
	}

	public BaseStimateFilterPanel(FilterHandler handler,
		final String path, SimpleStimatePropertiesGrid<M> grid, boolean loadingFilterMetadataOnConstruct) {
		super(handler, grid, loadingFilterMetadataOnConstruct);
		this.path = path;
		setHeaderVisible(false);

		// A completed cell edit means the grid no longer matches the loaded template, so the name
		// is dropped.
		grid.getGridEditing().addCompleteEditHandler(e -> {
			if (currentFilter != null) {
				unsetFilter();
			}
		});
		storedFiltersButton = new TextButton(I18n.MESSAGES.filterButtonPlaceholder());
		storedFiltersButton.setBorders(false);
		// The caption is re-rendered on resize because setButtonText fixes the span width from the
		// button's current width.
		storedFiltersButton.addResizeHandler(
			e -> setButtonText(currentFilter != null
				? currentFilter
				: I18n.MESSAGES.filterButtonPlaceholder()
			)
		);
		// This single callback serves both the initial list load and each button press, and it
		// rebuilds the menu every time.
		BaseAsyncCallback<RecordValue[]> loadFiltersCallback = new BaseAsyncCallback<RecordValue[]>() {
			@Override
			protected void success(RecordValue[] result) {
				BaseStimateFilterPanel.this.redrawMenu(result);
			}
		};
		// The template list is fetched again on every click, read from the response's "Result"
		// attribute.
		storedFiltersButton.addSelectHandler(
			e -> StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(getRequest("list", null), "Result", loadFiltersCallback)
		);
		menu = new AbiMenu();
		menu.addSelectionHandler(this);
		menu.setDeferHeight(false);
		storedFiltersButton.setMenu(menu);
		storeFilterMenuItem = new MenuItem(I18n.MESSAGES.storeFilter(), DocumentFilterPanelImages.INSTANCE.saveFilter());
		deleteStoredFilterMenuItem = new MenuItem(I18n.MESSAGES.deleteStoredFilter(), DocumentFilterPanelImages.INSTANCE.deleteFilter());
		loadPreviousFilterButton = new TextButton("<", this);
		loadPreviousFilterButton.setToolTip(I18n.MESSAGES.prevFilter());
		loadPreviousFilterButton.addSelectHandler(e -> loadPrevious());
		// Both arrows stay disabled until the server returns a history mask.
		loadPreviousFilterButton.setEnabled(false);
		loadNextFilterButton = new TextButton(">", this);
		loadNextFilterButton.setToolTip(I18n.MESSAGES.nextFilter());
		loadNextFilterButton.addSelectHandler(e -> loadNext());
		loadNextFilterButton.setEnabled(false);
		ToolBar toolBar = getButtonsPanel();
		// The base panel's buttons are removed, and only applyButton is added back after the new
		// controls.
		toolBar.clear();
		toolBar.setPack(BoxLayoutContainer.BoxLayoutPack.START);
		toolBar.add(loadPreviousFilterButton);
		BoxLayoutContainer.BoxLayoutData ld = new BoxLayoutContainer.BoxLayoutData();
		// Flex 1 lets the template button take all the free width between the two arrows.
		ld.setFlex(1.0);
		toolBar.add(storedFiltersButton, ld);
		toolBar.add(loadNextFilterButton);
		toolBar.add(new SeparatorToolItem());
		toolBar.add(applyButton);
		// This sets the placeholder caption and disables the delete item before any template is
		// chosen.
		unsetFilter();
		StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(getRequest("list", null), "Result", loadFiltersCallback);
	}

	/**
	 * Only the two fixed items are handled here; each template item gets its own handler when
	 * redrawMenu creates it.
	 */
	@Override
	public void onSelection(SelectionEvent<Item> event) {
		if (storeFilterMenuItem == event.getSelectedItem()) {
			storeFilter();
		} else if (deleteStoredFilterMenuItem == event.getSelectedItem()) {
			deleteStoredFilter();
		}
	}

	/**
	 * FixParamHistory is sent with the path, and the arrow state is refreshed from its "History"
	 * attribute. super.applyFilter() runs immediately and does not wait for that response.
	 */
	@Override
	protected void applyFilter() {
		RpcRequest request = new RpcRequest("programs", "FixParamHistory").addParameter("Path", path);
		StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("History", request, new BaseAsyncCallback<String>() {
			@Override
			public void success(String histortyStateMask) {
				BaseStimateFilterPanel.this.setNavigationOnHistoryButtonsState(histortyStateMask);
			}
		});
		super.applyFilter();
	}

	@Override
	protected void onCtrlEnter() {
		applyFilter();
	}

	/**
	 * If the metadata has no sample name, currentFilter keeps its previous value; the grid items
	 * and the arrow state are always replaced.
	 */
	private void applyLoadedFilter(ParamsMetadata paramsMetadata) {
		if (paramsMetadata.getSample() != null) {
			setFilter(paramsMetadata.getSample());
		}
		fillPropertiesGridStore(paramsMetadata.getItems());
		setNavigationOnHistoryButtonsState(paramsMetadata.getHistory());
	}

	private void deleteStoredFilter() {
		mask(I18n.MESSAGES.deletingStoredFilter());
		// This deletes the template named by currentFilter, and the name is cleared only after the
		// server reports success.
		StimateCommonRpc.Async.sendCommand(getRequest("drop", currentFilter), new BaseAsyncCallback<Void>(this) {
			@Override
			protected void success(Void result) {
				unsetFilter();
			}
		});
	}

	/**
	 * The name is null for "list"; "save", "load" and "drop" pass the template name.
	 */
	private RpcRequest getRequest(String command, String name) {
		return new RpcRequest("programs", "HandleSamples")
			.setCommand(new RpcCommand(command))
			.addCommandContent("Path", path)
			.addCommandContent("name", name);
	}

	/**
	 * "1" steps forward in history and loadPrevious uses "-1"; both apply the result the same way
	 * a stored template is applied.
	 */
	private void loadNext() {
		RpcRequest request = new RpcRequest("programs", "GetParamDialog")
			.addParameter("path", path)
			.addParameter("history", "1");
		StimateCommonRpc.Async.getParamsMetadata(request, new BaseAsyncCallback<ParamsMetadata>(this) {
			@Override
			protected void success(ParamsMetadata result) {
				applyLoadedFilter(result);
			}
		});
	}

	private void loadPrevious() {
		RpcRequest request = new RpcRequest("programs", "GetParamDialog")
			.addParameter("path", path)
			.addParameter("history", "-1");
		StimateCommonRpc.Async.getParamsMetadata(request, new BaseAsyncCallback<ParamsMetadata>(this) {
			@Override
			protected void success(ParamsMetadata result) {
				applyLoadedFilter(result);
			}
		});
	}

	private void loadStoredFilter(String filterName) {
		StimateCommonRpc.Async.getParamsMetadata(getRequest("load", filterName), new BaseAsyncCallback<ParamsMetadata>(this) {
			@Override
			protected void success(ParamsMetadata result) {
				applyLoadedFilter(result);
			}
		});
	}

	private void redrawMenu(RecordValue[] result) {
		menu.clear();
		// The save and delete items always come first; a separator and the template names follow
		// only when the list is non-empty.
		menu.add(storeFilterMenuItem);
		menu.add(deleteStoredFilterMenuItem);
		List<RecordValue> filterNames = Arrays.asList(result);
		if (filterNames != null && !filterNames.isEmpty()) {
			menu.add(new SeparatorMenuItem());
			for (RecordValue name : filterNames) {
				// The handler reads the template name back from the clicked item's text.
				MenuItem menuItem = new MenuItem(name.getText(), e -> loadStoredFilter(e.getSelectedItem().getText()));
				menu.add(menuItem);
				// The current template is marked with an icon.
				if (!Strings.isNullOrEmpty(currentFilter) && currentFilter.equals(name.getText())) {
					menuItem.setIcon(DocumentFilterPanelImages.INSTANCE.currFilter());
				}
			}
		} else {
			// With no stored templates, nothing can be selected, so the current name is cleared.
			unsetFilter();
		}
		// Each row is 24 px, counting all widgets but one, with at least 2 rows. For example, 2
		// fixed items, a separator and 3 names make 6 widgets, so h=120, the menu is 132 px high
		// and the list is 126 px.
		int h = 24 * Math.max(2, menu.getWidgetCount() - 1);
		menu.setPixelSize(1, h + 12);
		menu.getAppearance().getMenuList(menu.getElement()).setHeight(h + 6);
	}

	private void setButtonText(String text) {
		// 20 px is subtracted from the button width, and the text is HTML-escaped, so a template
		// name is shown literally and cut with an ellipsis when it is too long.
		int width = storedFiltersButton.getElement().getWidth(true) - 20;
		StringBuilder result = new StringBuilder();
		result.append("<span style = \"width: ");
		result.append(width);
		result.append("px; display: block; white-space: nowrap; overflow: hidden; text-overflow: ellipsis\">");
		result.append(SafeHtmlUtils.htmlEscape(text));
		result.append("</span>");
		storedFiltersButton.setHTML(result.toString());
	}

	private void setFilter(String name) {
		currentFilter = name;
		deleteStoredFilterMenuItem.setEnabled(true);
		deleteStoredFilterMenuItem.setText(I18n.MESSAGES.deleteStoredFilter() + currentFilter);
		setButtonText(currentFilter);
	}

	private void setNavigationOnHistoryButtonsState(String stateMaskString) {
		// A null or empty mask leaves both buttons as they are.
		if (!Strings.isNullOrEmpty(stateMaskString)) {
			int stateMask = Integer.parseInt(stateMaskString);
			loadPreviousFilterButton.setEnabled((stateMask & PREV_FILTER_BUTTON_STATE_MASK) != 0);
			loadNextFilterButton.setEnabled((stateMask & NEXT_FILTER_BUTTON_STATE_MASK) != 0);
		}
	}

	private void storeFilter() {
		PromptMessageBox dialog = new PromptMessageBox(
			"Сохранить параметры",
			"Название шаблона");
		dialog.setWidth(550);
		// The prompt is pre-filled with the current name, if there is one.
		dialog.getField().setValue(currentFilter);
		dialog.addDialogHideHandler(e -> {
			// Only the OK button triggers the save; on success the entered name becomes the
			// current template.
			if (Dialog.PredefinedButton.OK == e.getHideButton()) {
				mask(I18n.MESSAGES.storingFilter());
				StimateCommonRpc.Async.sendCommand(getRequest("save", dialog.getValue()), new BaseAsyncCallback<Void>(this) {
					@Override
					protected void success(Void result) {
						setFilter(dialog.getValue());
					}
				});
			}
		});
		dialog.show();
	}

	private void unsetFilter() {
		// This resets the panel to its "no template" state: delete disabled, and the caption and
		// delete label without a name.
		currentFilter = null;
		deleteStoredFilterMenuItem.setEnabled(false);
		deleteStoredFilterMenuItem.setText(I18n.MESSAGES.deleteStoredFilter());
		setButtonText(I18n.MESSAGES.filterButtonPlaceholder());
	}
}
