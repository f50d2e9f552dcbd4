/*
 * Shows a person's job history in a single-selection grid, with an optional side panel of
 * parameters for the selected row. loadData fetches the history items and parameter metadata for a
 * master record, fills the store and then selects a row. Each selection stores its key in
 * selectedId and reloads the property grid. The property grid's loader either reuses the parameter
 * values already cached in paramsMetadata for that row, or fetches values from the server and
 * merges them into the cache. paramsMetadata and selectedId are the state shared by the load
 * callback, the selection handler and that loader.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiMultiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridRowStatusCellPlugin;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.JobHistoryItem;
import ru.ralvotec.abi.gateway.salary.model.JobHistoryMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;

public class CurrentPostView extends AbiBorderLayoutContainer implements DetailView {

    /**
     * Implemented through GWT.create; id() gives the store's key provider, and the other accessors
     * back the title, mode and rate columns.
     */
    interface JobHistoryItemProperties extends PropertyAccess<JobHistoryItem> {
        ModelKeyProvider<JobHistoryItem> id();

        ValueProvider<JobHistoryItem, String> mode();
        ValueProvider<JobHistoryItem, Double> rate();
        ValueProvider<JobHistoryItem, String> title();
    }

    /**
     * Formats the start date as text with the shared date format and returns null when it is
     * unset; setValue ignores its input, so this column can only display values.
     */
    class StartDateValueProvider implements ValueProvider<JobHistoryItem, String> {

        @Override
        public String getPath() {
            return "startDate";
        }

        @Override
        public String getValue(JobHistoryItem object) {
            return object.getStartDate() != null ? ClientFormats.DATE_TEXT_FORMAT.format(object.getStartDate()) : null;
        }

        @Override
        public void setValue(JobHistoryItem object, String value) {
        }
    }

    /**
     * Works like the start-date provider, but for the end date, and is also display-only.
     */
    class EndDateValueProvider implements ValueProvider<JobHistoryItem, String> {

        @Override
        public String getPath() {
            return "endDate";
        }

        @Override
        public String getValue(JobHistoryItem object) {
            return object.getEndDate() != null ? ClientFormats.DATE_TEXT_FORMAT.format(object.getEndDate()) : null;
        }

        @Override
        public void setValue(JobHistoryItem object, String value) {
        }
    }

    private final static JobHistoryItemProperties jobHistoryPropeties = GWT.create(JobHistoryItemProperties.class);

    private AbiGrid<JobHistoryItem> grid;

    private SimpleStimatePropertiesGrid<StimateFieldProperty> propertyGrid;
    /**
     * Holds the record from the latest loadData call; it is null before any load and after
     * clearData, and updateLabel then shows an empty name.
     */
    private Record masterRecord;

    private boolean editable = true;

    /**
     * Key of the most recently selected row; the property loader reads it, and it stays null until
     * the first selection.
     */
    private String selectedId;
    private TreeStore<JobHistoryItem> store;

    private AbiContentPanel rightPanel;
    /**
     * Metadata from the latest history load. Its info names the row whose values its items
     * currently hold, and its path feeds the parameter requests.
     */
    private ParamsMetadata paramsMetadata;

    /**
     * Maps the master record to the person id sent to getJobHistory; when no function is passed,
     * the record's own id is used.
     */
    private final Function<Record, String> personIdProvider;

    /**
     * When this is null, no name label is created and updateLabel does nothing.
     */
    private final Function<Record, String> personNameProvider;

    private final boolean showParams;

    private Label personNameLabel;

    /**
     * Uses the record id as the person id, shows no name label and shows the parameter panel.
     */
    public CurrentPostView(final Record masterRecord) {
        this(masterRecord, null, null, true);
    }

    /**
     * Regions are attached in a fixed order: optional name label at the top, history grid in the
     * centre, and, only when showParams is true, a collapsible, resizable parameter panel on the
     * east side (400 px by default, between 300 and 500).
     */
    public CurrentPostView(final Record masterRecord, Function<Record, String> personIdProvider, Function<Record, String> personNameProvider, final boolean showParams) {
        this.personIdProvider = personIdProvider != null ? personIdProvider : t -> t.getRecordId();
        this.showParams = showParams;
        this.personNameProvider = personNameProvider;
        if (personNameProvider != null) {
            personNameLabel = new Label();
            personNameLabel.setLayoutData(new BorderLayoutData(15));
            setNorthWidget(personNameLabel);
        }
        setCenterWidget(createGrid(), new MarginData(0, 0, 1, 0));
        if (showParams) {
            rightPanel = new AbiContentPanel();
            rightPanel.setWidget(createPropertyGrid());
            BorderLayoutData rightPanelBLD = new BorderLayoutData(400);
            rightPanelBLD.setCollapsible(true);
            rightPanelBLD.setMaxSize(500);
            rightPanelBLD.setMinSize(300);
            rightPanelBLD.setMargins(new Margins(0, 0, 0, 5));
            rightPanelBLD.setSplit(true);
            rightPanelBLD.setCollapseMini(true);
            setEastWidget(rightPanel, rightPanelBLD);
        }
        // The view stays masked until a history load succeeds; with a null record it stays masked
        // until someone calls loadData.
        Mask.mask(this, "Загрузка...");
        // The load is deferred until the current browser event finishes, so the constructor
        // returns before any request is sent.
        if (masterRecord != null)
            Scheduler.get().scheduleDeferred(() -> loadData(masterRecord));
    }

    public HandlerRegistration addDoubleClickOnGridEventHandler(DoubleClickHandler handler) {
        return grid.addDomHandler(handler, DoubleClickEvent.getType());
    }

    public HandlerRegistration addSelectionChangeHandler(SelectionChangedEvent.SelectionChangedHandler<JobHistoryItem> handler) {
        return grid.getSelectionModel().addSelectionChangedHandler(handler);
    }

    /**
     * Empties the grid, clears the property values and blanks the label; paramsMetadata and
     * selectedId keep their values and no mask is applied.
     */
    @Override
    public void clearData() {
        this.masterRecord = null;
        store.clear();

        if (showParams) {
            PropertyGridHelper.clearPropertiesValues(propertyGrid);
        }

        updateLabel();
    }

    public JobHistoryItem getSelectedItem() {
        return grid.getSelectionModel().getSelectedItem();
    }
    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * The label updates at once, while the grid fills only when the asynchronous reply arrives.
     */
    @Override
    public void loadData(final Record masterRecord) {
        this.masterRecord = masterRecord;
        updateLabel();

        SalaryRpc.Async.getJobHistory(personIdProvider.apply(masterRecord), new ClientAsyncCallback<JobHistoryMetadata>() {
            @Override
            protected void success(JobHistoryMetadata result) {
                // This must be set before any selection below, because the selection handler
                // reloads the property grid only when paramsMetadata is non-null.
                paramsMetadata = result.getParamsMetadata();

                // The tree store is used as a flat list: all items replace the root-level
                // children.
                store.replaceChildren(null, Arrays.asList(result.getItems()));

                if (showParams) {
                    if (result.getParamsMetadata() != null) {
                        paramsMetadata = result.getParamsMetadata();
                        if (paramsMetadata.getInfo() != null) {
                            // When info names a row, selecting it triggers a reload whose key
                            // equals info, so the loader reuses the cached values without a server
                            // call.
                            JobHistoryItem model = store.findModelWithKey(paramsMetadata.getInfo());
                            Mask.forceUnmask(propertyGrid);
                            ((AbiMultiCellSelectionModel<JobHistoryItem>) grid.getSelectionModel()).select(model, false);
                        } else {
                            // When info is absent, the first row is selected if there is one; its
                            // key does not match info, so the loader requests that row's values
                            // from the server.
                            if (store.getAllItemsCount() > 0) {
                                ((AbiMultiCellSelectionModel<JobHistoryItem>) grid.getSelectionModel()).select(store.getFirstChild(null), false);
                            } else {
                                // With no rows, the parameter panel is masked and emptied.
                                Mask.mask(propertyGrid, null);
                                PropertyGridHelper.clearPropertiesValues(propertyGrid);
                            }
                        }
                        // The panel heading comes from the metadata title; without metadata, the
                        // panel shows the no-data mask instead.
                        rightPanel.setHeadingText(result.getParamsMetadata().getTitle());
                    }
                    else
                        Mask.mask(propertyGrid, "Нет данных...");
                }

                // A server-chosen row, if present in the store, is selected after the default one
                // and can trigger a second reload.
                if (!Strings.isNullOrEmpty(result.getSelectId())) {
                    JobHistoryItem nsi = store.findModelWithKey(result.getSelectId());
                    if (nsi != null)
                        grid.getSelectionModel().select(nsi, false);
                }

                // Unmasking and forcing layout come last, after the store and the selection are in
                // place.
                Mask.unmask(CurrentPostView.this);
                CurrentPostView.this.forceLayout();
            }
        });
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Builds the store keyed by item id, a grid whose columns cannot be sorted and have no header
     * menu, and a single-row selection model that drives the property panel.
     */
    private AbiGrid<?> createGrid() {

        store = new TreeStore<JobHistoryItem>(jobHistoryPropeties.id());

        ColumnConfig<JobHistoryItem, String> startDateColumn = new ColumnConfig<>(new StartDateValueProvider(), 100, "Начало");
        startDateColumn.setSortable(false);
        startDateColumn.setMenuDisabled(true);

        ColumnConfig<JobHistoryItem, String> endDateColumn = new ColumnConfig<>(new EndDateValueProvider(), 100, "Конец");
        endDateColumn.setSortable(false);
        endDateColumn.setMenuDisabled(true);

        ColumnConfig<JobHistoryItem, String> titleColumn = new ColumnConfig<>(jobHistoryPropeties.title(), 300, "Должность (организация)");
        titleColumn.setSortable(false);
        titleColumn.setMenuDisabled(true);

        ColumnConfig<JobHistoryItem, String> modeColumn = new ColumnConfig<>(jobHistoryPropeties.mode(), 150, "Форма");
        modeColumn.setSortable(false);
        modeColumn.setMenuDisabled(true);

        ColumnConfig<JobHistoryItem, Double> rateColumn = new ColumnConfig<>(jobHistoryPropeties.rate(), 100, "Ставки");
        rateColumn.setSortable(false);
        rateColumn.setMenuDisabled(true);

        // The row-status plugin sits in the column list and is set as the last fixed column.
        GridRowStatusCellPlugin<JobHistoryItem> cellPlugin = new GridRowStatusCellPlugin<JobHistoryItem>();
        cellPlugin.setLastFixedColumn();

        // Display order: status, title, rate, start date, end date, mode.
        List<ColumnConfig<JobHistoryItem, ?>> columns = new ArrayList<>();
        columns.add(cellPlugin);
        columns.add(titleColumn);
        columns.add(rateColumn);
        columns.add(startDateColumn);
        columns.add(endDateColumn);
        columns.add(modeColumn);

        ColumnModel<JobHistoryItem> columnModel = new ColumnModel<JobHistoryItem>(columns);
        grid = new AbiGrid<JobHistoryItem>(store, columnModel);

        grid.setSelectionModel(new AbiMultiCellSelectionModel<JobHistoryItem>());
        grid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        grid.getSelectionModel().addSelectionHandler(new SelectionHandler<JobHistoryItem>() {
            @Override
            public void onSelection(SelectionEvent<JobHistoryItem> event) {
                // The key is recorded even when the property panel is hidden, so selectedId always
                // follows the latest selection.
                selectedId = store.getKeyProvider().getKey(event.getSelectedItem());
                if (showParams && paramsMetadata != null) {
                    propertyGrid.reload();
                }
            }
        });

        // The plugin is wired only after the grid exists, because it needs the grid and the grid's
        // editing support.
        cellPlugin.initPlugin(grid);
        cellPlugin.setGridEditing(grid.getGridEditing());
        grid.setBorders(true);

        return grid;
    }

    /**
     * The anonymous subclass replaces how property values are loaded, turning each reload into
     * either a cache hit or a server fetch keyed by the selected row.
     */
    private SimpleStimatePropertiesGrid<StimateFieldProperty> createPropertyGrid() {
        propertyGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null) {
            @Override
            protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
                    final AsyncCallback<Void> callback) {
                // The key is captured now, so the asynchronous reply is filed under the row that
                // was selected when the request was made, even if the selection changes meanwhile.
                final String selectedRecordKey = selectedId;

                // Skips the server round trip when the selected row is the one whose parameters
                // are already held in paramsMetadata. Throws if nothing was selected yet
                // (selectedId null), so reload must only run after a selection made after loading;
                // the selection handler runs it only once metadata has arrived.
                if (!selectedRecordKey.equals(paramsMetadata.getInfo())) {
                    // path belongs to the property-grid base class; the cached branch below sets
                    // it from paramsMetadata.
                    final RpcRequest request = new RpcRequest("staff", "GetStaffParams");
                    request.addParameter("Path", path);
                    request.addParameter("ID", selectedRecordKey);
                    request.addParameter("ObjType", "2035");

                    SalaryRpc.Async.getParamMetadata(request, "Props", new ClientAsyncCallback<ParamMetadata[]>(propertiesGrid) {
                        @Override
                        protected void success(ParamMetadata[] result) {
                            // Merges the reply into the cached items by id: matching items take
                            // the server's value, object reference and check state. Only cached
                            // items are shown, so reply entries with unknown ids are dropped. For
                            // example, with cached items A and B and a reply holding only A, A is
                            // updated and B is reset.
                            for (ParamMetadata item : paramsMetadata.getItems()) {
                                String itemId = item.getId();
                                boolean changed = false;
                                for (ParamMetadata searchItem : result)
                                    if (Objects.equal(itemId, searchItem.getId())) {
                                        item.setValue(searchItem.getValue());
                                        item.setObjRef(searchItem.getObjRef());
                                        item.setCheckState(searchItem.getCheckState());
                                        changed = true;
                                        break;
                                    }
                                // Items missing from the reply are reset to an empty value, a null
                                // reference and the Unknown check state, so no values remain from
                                // the previously shown row.
                                if (!changed) {
                                    item.setValue("");
                                    item.setObjRef(null);
                                    item.setCheckState(StateBoxState.Unknown.ordinal());
                                }
                            }
                            // Marks the cache as belonging to this row, so reselecting it skips
                            // the server call.
                            paramsMetadata.setInfo(selectedRecordKey);
                            PropertyGridHelper.fillProperyStore(propertiesGrid, paramsMetadata.getItems(), true);
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    // Cache hit: the path is taken from the metadata and the stored items are
                    // shown unchanged.
                    path = paramsMetadata.getPath();
                    PropertyGridHelper.fillProperyStore(propertiesGrid, paramsMetadata.getItems(), true);
                    callback.onSuccess(null);
                }
            }
        };
        return propertyGrid;
    }

    /**
     * Does nothing when no name function was given, because the label was never created.
     */
    private void updateLabel() {
        if (personNameLabel != null)
            personNameLabel.setText(masterRecord != null ? personNameProvider.apply(masterRecord) : "");
    }
}
