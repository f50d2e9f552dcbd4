/*
 * Provides a search panel: search parameters are edited in a property grid on the left, and found
 * items are listed on the right. The grid's properties are built from ParamsMetadata, so the view
 * stays masked until setParams supplies that metadata. Pressing the button starts a chain of
 * searchItem calls, one per found item, each starting from the previous item's index. The chain
 * ends when the server returns nothing or an error, or when the user presses the button again;
 * either way a StopSearch command is sent. Double-clicking a listed item fires a ValueChangeEvent
 * carrying that item to registered handlers.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.Style.SelectionMode;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer.BorderLayoutData;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer.BoxLayoutData;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer.HBoxLayoutAlign;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent.SelectHandler;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.FoundItem;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class SearchView extends CompositeLayout implements HasValueChangeHandlers<FoundItem>, DetailView {
	/**
	 * Prefix for the result count, for example "Найдено 3".
	 */
	private static final String FOUNDED_TEXT = "Найдено ";
	private static final String NOTHING_FOUNDED_TEXT = "Ничего не найдено";
	public static final String CAPTION = "Поиск";
	public static final String OBJTYPE = "search";
	
	private static final String BUTTON_START_TEXT = "Искать";	
	private static final String BUTTON_STOP_TEXT = "Остановить";

	protected static final int START_INDEX = 0;

	/**
	 * Border layout holding the property grid in the centre and rightContainer (toolbar and result
	 * list) in the east region.
	 */
	private final AbiBorderLayoutContainer container = new AbiBorderLayoutContainer(true);
	private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
	private final VerticalLayoutContainer rightContainer = new VerticalLayoutContainer();
	private ListView<FoundItem, String> listView;
	private final HBoxLayoutContainer toolBar = new HBoxLayoutContainer(HBoxLayoutAlign.MIDDLE);
	private TextButton searchButton;
	private final Label resultInfoLabel = createLabel();

	private String objType;
	private final String module;
	/**
	 * True from a start press until callStop; the search callback reads it to decide whether to
	 * request the next item.
	 */
	private boolean started = false;
	/**
	 * Set by setParams; loadData calls setParams only while this is false.
	 */
	private boolean initialized = false;
	private ParamsMetadata paramsMetadata;

	/**
	 * init must build all widgets before initWidget wraps the container; init also applies the
	 * mask that setParams later removes.
	 */
	public SearchView(String module) {
		this.module = module;
		init();
		initWidget(container);
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<FoundItem> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}


	@Override
	public void applyMask(String text) {
	
	}


	@Override
	public void clearData() {}


	@Override
	public void forceRemoveMask() {}


	@Override
	public boolean isEditable() {
		return true;
	}


	@Override
	public void loadData(Record masterModel) {
		if (!initialized) {
			setParams(objType, paramsMetadata);
		}
	}


	@Override
	public void removeMask() {}


	@Override
	public void setEditable(boolean editable) {
	}


	/**
	 * Both fields must be assigned before reload, because reload calls loadPropertyStore, which
	 * reads paramsMetadata and sets the grid path used by later search requests.
	 */
	public void setParams(String objType, ParamsMetadata paramsMetadata) {
		this.objType = objType;
		this.paramsMetadata = paramsMetadata;
		propertiesGrid.reload();
		Mask.forceUnmask(this);
		initialized = true;
	}
	
	/**
	 * Called from the StopSearch callback, so the button stays disabled until the server replies.
	 */
	private void afterStopSearch() {
		searchButton.setText(BUTTON_START_TEXT);
		searchButton.setEnabled(true);
	}

	/**
	 * Each reply starts the next request from result.getIndex(); for example, a first item with
	 * index 7 leads to a request with Index 7. A result that arrives after a stop is still added
	 * to the list, but no further request is made.
	 */
	private void callSearch(int nextIndex) {
		StimateCommonRpc.Async.searchItem(createSearchRequest(nextIndex), new BaseAsyncCallback<FoundItem>() {
				@Override
				protected void onAny(FoundItem result, Throwable caught) {
					if (caught == null){
						if (result != null) {
							listView.getStore().add(result);
							if (started) {							
								callSearch(result.getIndex());
							}
						} else {
							callStop();
						}
						// The count is refreshed after every successful reply, so a first reply of
						// null leaves an empty store and shows the nothing-found text.
						updateInfoLabel(listView.getStore().getAll().size());
					} else {
						callStop();
					}
				}
		});
	}

	private void callStop() {
		// Cleared first so that a search reply still in flight will not chain another request.
		started = false;
		searchButton.setEnabled(false);
		StimateCommonRpc.Async.sendCommand(new RpcRequest(module, "StopSearch")
				.addParameter("smart", 1), new BaseAsyncCallback<Void>() {
			@Override
			protected void onAny(Void result, Throwable caught) {
				// onAny runs on both success and failure, so the button is re-enabled even if the
				// stop command fails.
				afterStopSearch();
			}
		});		
	}

	private void clearInfoLabel() {
		// A negative count blanks the label.
		updateInfoLabel(-1);
	}

	private BorderLayoutData createEastWidgetBorderLayoutData() {
		// The east region takes 0.4 of the container and can be resized with the splitter only
		// between 150 and 1000.
		BorderLayoutData bld = new BorderLayoutData(.4);
		bld.setCollapsible(false);
		bld.setFloatable(false);
		bld.setSplit(true);
		bld.setMargins(new Margins(0, 0, 0, 5));
		bld.setMaxSize(1000);
		bld.setMinSize(150);
		return bld;
	}

	private Label createLabel() {
		Label label = new Label();
		Style labelStyle = label.getElement().getStyle();
		labelStyle.setProperty("fontFamily", AbiCommonResources.CSS.fontFamily());
		labelStyle.setProperty("fontSize", AbiCommonResources.CSS.fontSizeMedium());
		// Keeps the count text on one line so the toolbar width stays predictable.
		labelStyle.setProperty("whiteSpace", "nowrap");
		return label;
	}

	private void createListView() {
		// Items are keyed by objRef and displayed by name; the list cannot edit them, so setValue
		// does nothing.
		listView = new ListView<FoundItem, String>(
				new ListStore<FoundItem>(new ModelKeyProvider<FoundItem>() {
					@Override
					public String getKey(FoundItem item) {
						return item.getObjRef();
					}
				}),
				new ValueProvider<FoundItem, String>() {
					@Override
					public String getPath() {
						return "name";
					}

					@Override
					public String getValue(FoundItem object) {
						return object.getName();
					}

					@Override
					public void setValue(FoundItem object, String value) {
					}
				});
		listView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		listView.addDomHandler(new DoubleClickHandler() {
			@Override
			public void onDoubleClick(DoubleClickEvent event) {
				// A double-click with nothing selected fires no event.
				if (listView.getSelectionModel().getSelectedItem() != null){
					fireValueChangeEvent(listView.getSelectionModel().getSelectedItem());
				}
			}
		}, DoubleClickEvent.getType());
	}

	private void createPropertyGrid() {
		// Properties come from paramsMetadata instead of a server load. Every set-property request
		// also carries GroupID 0.
		propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null) {
			@Override
			protected RpcRequest createSetPropertyRequest(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, String module) {
				return super.createSetPropertyRequest(fp, id, text, checkState, listIndex, textChanged, module)
						.addParameter("GroupID", "0");
			}

			@Override
			protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, AsyncCallback<Void> callback) {
				// The path stored here is what createSearchRequest later reads through getPath.
				this.path = paramsMetadata.getPath();
				PropertyGridHelper.fillProperyStore(propertiesGrid, paramsMetadata.getItems(), false);
				callback.onSuccess(null);
			}

		};
		propertiesGrid.setBorders(true);
	}

	private RpcRequest createSearchRequest(int nextIndex) {
		// Each search step sends the InitSearch command with the grid path, the start index and
		// the object type.
		return new RpcRequest(module, "InitSearch").addParameter("Path", propertiesGrid.getPath())
				.addParameter("Index", nextIndex)
				.addParameter("ObjType", objType)
				.addParameter("smart", 1);
	}

	private void createStartSearchButton() {
		searchButton = new TextButton(BUTTON_START_TEXT, new SelectHandler() {
			@Override
			public void onSelect(SelectEvent e) {
				// The same button both starts and stops; the started flag chooses the action.
				if (started) {
					callStop();
				} else {
					// The previous results and count are cleared before the first request, so the
					// count reflects only the new search.
					listView.getStore().clear();
					clearInfoLabel();
					started = true;
					searchButton.setText(BUTTON_STOP_TEXT);
					callSearch(START_INDEX);
				}
			}
		});
	}

	private void fireValueChangeEvent(FoundItem value) {
		ValueChangeEvent.fire(this, value);
	}

	private void init() {
		createPropertyGrid();
		createListView();
		createStartSearchButton();
		container.setCenterWidget(propertiesGrid);
		toolBar.add(searchButton);
		toolBar.add(new FillToolItem());
		toolBar.add(resultInfoLabel, new BoxLayoutData(new Margins(0, 5, 0, 0)));
		rightContainer.add(toolBar, new VerticalLayoutData(1, -1));
		rightContainer.add(listView, new VerticalLayoutData(1, 1, new Margins(4, 0, 4, 0)));
		container.setEastWidget(rightContainer, createEastWidgetBorderLayoutData());
		Mask.mask(this, "Инициализация...");
	}

	/**
	 * Below zero, the label is blank; zero gives the nothing-found text; otherwise the label shows
	 * the prefix plus the count. Relayout lets the FillToolItem adjust to the new label width.
	 */
	private void updateInfoLabel(int count) {
		if (count < 0) {
			resultInfoLabel.setText("");
		} else if (count == 0) {
			resultInfoLabel.setText(NOTHING_FOUNDED_TEXT);
		} else {
			resultInfoLabel.setText(FOUNDED_TEXT + count);
		}
		toolBar.forceLayout();
	}

}
