/*
 * Shows one record as a two-column tree of field names and values, with one CardProperty per
 * visible column, nested by each column's depth. A one-element ListStore mirrors the displayed
 * record. Edits made in the card's tree store are copied into that record as store changes, and
 * pending changes kept by the context are replayed into the card when a record is loaded. Events
 * from the grid, the field editors and the selection model are re-fired through this view's
 * HandlerManager with the current record attached, so handlers passed to addHandlers see them as
 * record-level events. The init method is the shared step behind refresh, rebuild and
 * setNewRecord; rebuild first regenerates the property tree from metadata.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.core.shared.event.CancellableEvent;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.LabelToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridViewConfigExtender;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordHelperExtensionValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToRecordValueConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.CardNameCellMarkerClickEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.LogicSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.CardNameCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.CardProperty;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.common.shared.util.Lists;

public class CardRecordSetView2 implements RecordSetView2 {

    /**
     * Header styling handed to every CardNameCell created for the name column.
     */
    private final AbiColumnHeader.AbiColumnHeaderAppearance.AbiColumnHeaderStyle headerStyle = GWT
            .<AbiColumnHeader.AbiColumnHeaderAppearance>create(AbiColumnHeader.AbiColumnHeaderAppearance.class).styles();
    private final VerticalLayoutContainer container;
    protected ToolBar headerToolBar;
    private BaseStimatePropertiesGrid<CardProperty> cardGrid;
    private PropertyStore<CardProperty> cardStore;
    private Record record;
    private boolean editable = true;
    private boolean disableStoreRecordChangeEvent;
    private final RecordSetContext<?> recordSetContext;
    private StimateBufferedLoader stimateLoader;
    private GridRecordSetView2.MarkerHandler markerHandler;
    private ListStore<Record> listStore;

    /**
     * Bound to no store; it serves only as the source of BeforeSelection and SelectionChanged
     * events for the single record on show.
     */
    private final LogicSelectionModel selectionModel = new LogicSelectionModel();
    private final HandlerManager handlerManager = new HandlerManager(this);
    /**
     * Collects every registration made in addHandlers, so removeHandlers can drop them all in one
     * call.
     */
    private final GroupingHandlerRegistration ghr = new GroupingHandlerRegistration();
    private RecordSetFieldCell.TextChecker textChecker;

    /**
     * Column whose value should go into edit mode after the next refresh;
     * checkStartEditingAfterRefresh reads it once and then clears it.
     */
    private ColumnMetadata startEditingAfterRefreshCM;

    public CardRecordSetView2(StimateBufferedLoader stimateLoader,
                              final RecordSetContext<?> recordSetContext,
                              ColumnConfigsFactory columnConfigsFactory) {
        this.recordSetContext = recordSetContext;
        this.stimateLoader = stimateLoader;
        // Holds at most the one record on show; init replaces its content, and the cardStore
        // change handler adds or reverts changes on that record.
        listStore = new ListStore<Record>(RecordSetControl.MKP) {
            @Override
            public void fireEvent(GwtEvent<?> event) {
                // record change events are suppressed while pending changes are copied into the card
                if (event instanceof StoreRecordChangeEvent && disableStoreRecordChangeEvent) {
                    return;
                }
                super.fireEvent(event);
            }
        };
        // Layout gives the toolbar a fixed 24 px row and the grid the remaining height, both at
        // full width.
        container = new VerticalLayoutContainer() {

            // Focus on the container passes straight to the property grid.
            public void focus() {
                cardGrid.focus();
            }

            @Override
            public void forceLayout() {
                // Size caches are cleared first so the layout measures the current sizes of
                // toolbar and grid, not stale ones.
                headerToolBar.clearSizeCache();
                cardGrid.clearSizeCache();
                super.forceLayout();
            }
        };
        // No store is bound, and single mode matches a view that only ever shows one record.
        selectionModel.bind(null);
        selectionModel.setSelectionMode(Style.SelectionMode.SINGLE);
        container.ensureDebugId("cardPanel");
        container.setTabIndex(0);

        // The toolbar must exist before the container adds it; the grid needs recordSetContext
        // already set, because initProperties reads its table metadata.
        createHeaderPanel();
        createCardPropertyGrid(columnConfigsFactory);
        container.add(headerToolBar, new VerticalLayoutContainer.VerticalLayoutData(1, 24));
        container.add(cardGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
    }

    /**
     * A handler implementing several listener interfaces is registered once for each of them. The
     * marker handler and the text checker are kept as single fields, so a later handler replaces
     * an earlier one. The context menu is reassigned on every call.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void addHandlers(RecordSetViewHandler handler) {
        if (handler instanceof BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler) {
            ghr.add(handlerManager.<BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler>addHandler(
                    BeforeStartEditRecordEvent.TYPE,
                    (BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler) handler));
        }
        if (handler instanceof BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler) {
            ghr.add(handlerManager
                    .<BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler>addHandler(
                            BeforeStateValueChangedEvent.TYPE,
                            (BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler) handler));
        }
        if (handler instanceof FieldCompletedEditEvent.FieldCompletedEditEventHandler) {
            ghr.add(handlerManager.<FieldCompletedEditEvent.FieldCompletedEditEventHandler>addHandler(
                    FieldCompletedEditEvent.TYPE,
                    (FieldCompletedEditEvent.FieldCompletedEditEventHandler) handler));
        }
        if (handler instanceof StateValueChangedEvent.StateValueChangedEventHandler) {
            ghr.add(handlerManager.<StateValueChangedEvent.StateValueChangedEventHandler>addHandler(
                    StateValueChangedEvent.TYPE,
                    (StateValueChangedEvent.StateValueChangedEventHandler) handler));
        }
        if (handler instanceof UpdateStatusBarEvent.UpdateStatusBarEventHandler) {
            ghr.add(handlerManager.<UpdateStatusBarEvent.UpdateStatusBarEventHandler>addHandler(
                    UpdateStatusBarEvent.TYPE,
                    (UpdateStatusBarEvent.UpdateStatusBarEventHandler) handler));
        }
        if (handler instanceof SelectionChangedEvent.SelectionChangedHandler) {
            ghr.add(selectionModel.addSelectionChangedHandler(
                    (SelectionChangedEvent.SelectionChangedHandler) handler));
        }
        if (handler instanceof BeforeSelectionHandler) {
            ghr.add(selectionModel.addBeforeSelectionHandler(
                    (BeforeSelectionHandler) handler));
        }
        // Registered on listStore, so it receives the record-level changes mirrored from the card,
        // except those replayed while init has suppression on.
        if (handler instanceof StoreRecordChangeEvent.StoreRecordChangeHandler) {
            ghr.add(listStore.addStoreRecordChangeHandler(
                    (StoreRecordChangeEvent.StoreRecordChangeHandler) handler));
        }
        if (handler instanceof GridRecordSetView2.MarkerHandler) {
            markerHandler = (GridRecordSetView2.MarkerHandler) handler;
        }
        if (handler instanceof RecordSetFieldCell.TextChecker) {
            textChecker = (RecordSetFieldCell.TextChecker) handler;
        }
        if (handler instanceof CompleteEditEvent.CompleteEditHandler) {
            // Registered on the card grid's inline editing, so it sees completed cell edits, not
            // record changes.
            ghr.add(cardGrid.getGridEditing().addCompleteEditHandler(
                    (CompleteEditEvent.CompleteEditHandler) handler));
        }

        cardGrid.setContextMenu(recordSetContext.getMenu());
    }

    @Override
    public Widget asWidget() {
        return container;
    }

    @Override
    public void focus() {
        cardGrid.focus();
    }

    /**
     * Returns the value of the selected property row, or null when no row is selected.
     */
    @Override
    public RecordValue getSelectedCell() {
        CardProperty selectedItem = cardGrid.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            return null;
        }
        return selectedItem.getValue();
    }

    /**
     * The card shows one record, so the current record is the selection; it may be null.
     */
    @Override
    public Record getSelectedItem() {
        return record;
    }

    @Override
    public List<Record> getSelectedItems() {
        return record != null ? Collections.singletonList(record)
                : Collections.<Record>emptyList();
    }

    /**
     * Checks only the card tree store, whose pending edits are discarded by rejectChanges on the
     * next fill or clear.
     */
    public boolean hasModifiedRecords() {
        return !cardGrid.getTreeStore().getModifiedRecords().isEmpty();
    }

    @Override
    public boolean isReady() {
        return cardGrid.isViewReady();
    }

    @Override
    public void mask(String message) {
        Mask.mask(asWidget(), message);
    }

    /**
     * Keys come from the store's key provider, which is the column metadata id. For example, an
     * expanded group with id "grp" is recorded, the tree is rebuilt, the new "grp" property gets
     * collapsed false, and expandAllByProperty reopens it; ids no longer present are skipped. The
     * record is then reloaded with selection events suppressed.
     */
    @Override
    public void rebuild() {
        //Получаем текущее состояние развернутых папок
        List<String> expProps = new ArrayList<>(0);
        for (CardProperty prop : cardStore.getAll()) {
            if (cardGrid.isExpanded(prop)) {
                expProps.add(cardStore.getKeyProvider().getKey(prop));
            }
        }
        //Перестраиваем
        cardStore.clear();
        initProperties();
        //Выставляем ранее открытые папки в collapsed = false
        for (String propId : expProps) {
            CardProperty prop = cardStore.findModelWithKey(propId);
            if (prop != null) {
                prop.getMetadata().setCollapsed(false);
            }
        }
        cardGrid.expandAllByProperty();

        init(record, true);
    }

    /**
     * Reloads the active record from the context without firing selection events, then starts any
     * edit requested through startEditingAfterRefresh.
     */
    @Override
    public void refresh() {
        record = recordSetContext.getActiveRecord();
        init(record, true);
        checkStartEditingAfterRefresh();
    }

    /**
     * Ignores its argument and removes every registration collected in ghr; markerHandler and
     * textChecker stay assigned.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void removeHandlers(RecordSetViewHandler handler) {
        ghr.removeHandler();
    }

    /**
     * The field is first set to the context's active record; init then replaces it with newRecord
     * unless a BeforeSelection handler cancels. Editing of row 0 is scheduled in both cases.
     */
    @Override
    public void setNewRecord(Record newRecord) {
        record = recordSetContext.getActiveRecord();
        init(newRecord, false);
        startEditing(0);
    }

    @Override
    public void startEditingAfterRefresh(ColumnMetadata columnMetadata) {
        // Only stored here; it takes effect on the next refresh.
        startEditingAfterRefreshCM = columnMetadata;
    }

    @Override
    public void updateEditable() {
        // Takes the flag from the context and applies it to the grid; init also reapplies it on
        // every record load.
        editable = recordSetContext.isEditable();
        cardGrid.setReadOnly(!editable);
    }


    @Override
    public boolean isEditing() {
        return cardGrid.getGridEditing().isEditing();
    }

    /**
     * Values are cleared first, then rejectChanges discards pending edits, and the rows are
     * repainted; a null record empties the header toolbar.
     */
    protected void clearProperties() {
        for (CardProperty prop : cardStore.getAll()) {
            prop.setValue(null);
        }
        cardGrid.getTreeStore().rejectChanges();
        cardGrid.getView().refresh(false);
        rebuildHeaderPanel(null);
    }

    /**
     * Pending edits are rejected before filling, so changes left from a previously shown record do
     * not carry over. For each property, the state box state comes from the extension provider's
     * order value, the marked flag from the context's mark set, and the value from the record by
     * field name.
     */
    protected void fillProperties(Record record) {
        cardGrid.getTreeStore().rejectChanges();
        Set<ColumnMetadata> marks = recordSetContext.getMarkConfigs();
        for (CardProperty prop : cardStore.getAll()) {
            if (prop.hasStateBox()) {
                prop.setStateValue(StateBoxState.byOrder(
                        RecordHelperExtensionValueProvider.getInstance().getState(record, prop.getMetadata())));
            }
            prop.setMarked(marks.contains(prop.getMetadata()));
            prop.setValue(record.get(prop.getMetadata().getFieldName()));
        }
        cardGrid.getView().refresh(false);

        rebuildHeaderPanel(record);
    }

    /**
     * Returns false only for a CancellableEvent that a handler cancelled; any other event type
     * always yields true.
     */
    protected boolean fireCancellableEvent(GwtEvent<?> event) {
        handlerManager.fireEvent(event);
        if (event instanceof CancellableEvent) {
            return !((CancellableEvent) event).isCancelled();
        }
        return true;
    }

    /**
     * Looks up the property by column id, which is the card store key, and edits the row at its
     * index. The request is cleared even when no property matches, so it is tried at most once.
     */
    private void checkStartEditingAfterRefresh() {
        if (startEditingAfterRefreshCM != null) {
            CardProperty prop = cardStore.findModelWithKey(startEditingAfterRefreshCM.getId());
            if (prop != null) {
                startEditing(cardGrid.getStore().indexOf(prop));
            }
            startEditingAfterRefreshCM = null;
        }
    }

    private void createCardPropertyGrid(final ColumnConfigsFactory columnConfigsFactory) {
        // The key is the column metadata id; rebuild, init and checkStartEditingAfterRefresh all
        // find properties by this id.
        cardStore = new PropertyStore<>(given -> given.getMetadata().getId());
        cardGrid = new BaseStimatePropertiesGrid<CardProperty>(cardStore, "Поле", "Значение", 240, null) {

            @Override
            protected Cell<String> createNameCell(CardProperty prop) {
                CardNameCell nc = new CardNameCell(prop, headerStyle);
                // Marker clicks in the name cell are routed to onMarkerClick.
                nc.addCardNameCellMarkerClickEventHandler(markerEvent -> onMarkerClick(markerEvent));
                return nc;
            }

            @Override
            protected Cell<?> createValueCell(CardProperty cardProperty) {
                return columnConfigsFactory.createRenderingCell(cardProperty.getMetadata());
            }

            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            protected <N, O> void setupValueEditor(GridInlineEditing<CardProperty> editing, CardProperty prop) {
                // The old editor is removed first, so a read-only property or a vetoed edit ends
                // up with no editor at all.
                editing.removeEditor(valueColumn);
                if (prop.isReadOnly()) {
                    return;
                }
                //Если есть слушатель на событие и оно не отменено
                final BeforeStartEditRecordEvent event = new BeforeStartEditRecordEvent(record, prop.getMetadata());
                // Fired on this view's manager, so a handler passed to addHandlers can veto
                // editing of this record's field.
                handlerManager.fireEvent(event);
                if (event.isCancelled()) {
                    return;
                }

                // A fresh field is built for each property; its state changes and completed edits
                // are re-fired with the current record attached.
                RecordSetField field = columnConfigsFactory.createField(prop.getMetadata());
                field.addStateValueChangedEventHandler(e -> {
                    handlerManager.fireEvent(new StateValueChangedEvent(record, e.getPrevState(),
                            e.getNewState(), e.getMetadata()));
                });
                field.getCell().addFieldCompletedEditEventHandler(event1 -> {
                    handlerManager.fireEvent(new FieldCompletedEditEvent(record, event1.getValueFiltered(), event1.isNeedSave()));
                });
                // The cell gets the record being edited, the current text checker and, when the
                // context provides one, the script hook.
                field.getCell().setRecord(record);
                field.getCell().setTextChecker(textChecker);
                if (recordSetContext.getBeforeAblScriptExecute() != null) {
                    field.getCell().setBeforeAblScriptExecute(recordSetContext.getBeforeAblScriptExecute());
                }
                // The field's values go through RecordValueToRecordValueConverter when the column
                // editor is registered.
                GridEditor editor = new GridEditor(new RecordValueToRecordValueConverter(), field);

                editing.addEditor(valueColumn, editor.getConverter(), editor.getField());
            }
        };
        // Editing starts on a double click.
        cardGrid.getGridEditing().setClicksToEdit(ClicksToEdit.TWO);

        // Extra styles apply only while a record is shown. For a non-null record, a null base
        // style becomes "", so column 0 then yields "" after trimming, not null. Column 1 adds the
        // value-style class and, when the context has a cell decorator, its cell and row styles.
        cardGrid.getView().setViewConfig(new GridViewConfigExtender<CardProperty>(cardGrid) {
            @Override
            public String getColStyle(CardProperty model, ValueProvider<? super CardProperty, ?> valueProvider, int rowIndex,
                                      int colIndex) {
                String result = super.getColStyle(model, valueProvider, rowIndex, colIndex);
                if (record == null) {
                    return result;
                }
                if (result == null) {
                    result = "";
                }
                result += " ";
                // styles for column 1
                if (colIndex == 1) {
                    result += GridUtils.getStylesClassName(model.getMetadata().getValueStyle(), true) + " ";
                    RecordCellDecorator cellDecorator = recordSetContext.getCellDecorator();
                    if (cellDecorator != null) {
                        BaseTableMetadata<?> tableMetadata = recordSetContext.getTableMetadata();
                        result += " " + cellDecorator.getCellStyle(record, model.getMetadata(), tableMetadata);
                        result += " " + cellDecorator.getRowStyle(record, tableMetadata);
                    }
                }

                return result.trim();
            }
        });

        // The grid's own before-change event is re-fired with the record; a veto by any outside
        // handler is copied back onto the grid event.
        cardGrid.addHandler(
                (BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler) event -> event.setCancelled(
                        !fireCancellableEvent(new BeforeStateValueChangedEvent(record, event.getMetadata()))),
                BeforeStateValueChangedEvent.TYPE);

        // State changes reported by the grid are re-fired with the current record attached.
        cardGrid.addStateValueChangedEventHandler(e -> {
            handlerManager.fireEvent(new StateValueChangedEvent(record, e.getPrevState(),
                    e.getNewState(), e.getMetadata()));
        });

        //Лист стор пополняем
        cardStore.addStoreRecordChangeHandler(event -> {
            // When the card record has changes, the first change's value is added to the list
            // store's record under a provider keyed by field name and column id. An empty change
            // list means the property returned to its original value, so that key is reverted on
            // the list store side as well.
            Store<CardProperty>.Record storeRecord = event.getRecord();
            final Collection<Store.Change<CardProperty, ?>> changes = storeRecord.getChanges();
            if (!changes.isEmpty()) {
                listStore.getRecord(record).addChange(
                        new RecordValueValueProvider(storeRecord.getModel().getMetadata().getFieldName(),
                                storeRecord.getModel().getMetadata().getId()),
                        (RecordValue) changes.iterator().next().getValue());
            } else {
                listStore.getRecord(record).revert(new RecordValueValueProvider(storeRecord.getModel().getMetadata().getFieldName(),
                        storeRecord.getModel().getMetadata().getId()));
            }
        });
        // Builds the initial property tree from the context's column metadata.
        initProperties();
    }

    /**
     * Protected so a subclass can supply a different toolbar; it must leave headerToolBar
     * non-null.
     */
    protected void createHeaderPanel() {
        headerToolBar = new ToolBar();
        headerToolBar.setBorders(false);
        headerToolBar.setTabIndex(0);
    }

    /**
     * With supressEvent false, a BeforeSelection handler can cancel, and then nothing changes. The
     * grid is enabled only for a record with a non-null id.
     */
    private void init(final Record record, boolean supressEvent) {
       if (!supressEvent && BeforeSelectionEvent.fire(selectionModel, record).isCanceled()) {
            return;
        }

        cardGrid.setEnabled(record != null && record.getRecordId() != null);
        this.record = record;

        if (record != null) {
            // Each value cell is told the new record so it renders against it.
            listStore.replaceAll(Collections.singletonList(record));
            for (Map.Entry<CardProperty, Cell<?>> cv : cardGrid.getValueCells().entrySet()) {
                ((RecordSetGridCell) cv.getValue()).setRecord(record);
            }

            cardGrid.setReadOnly(!editable);
            fillProperties(record);

            // Pending changes from the context are keyed by property; each change tag is a card
            // store key, which is a column id.
            Map<String, Store.PropertyChange<Record, RecordValue>> changes = recordSetContext.getChanges(record.getRecordId());
            if (changes != null) {
                // With the flag on, listStore swallows the record-change events caused by the
                // mirroring handler below, so outside store handlers do not see replayed changes
                // as new edits.
                disableStoreRecordChangeEvent = true;
                for (Store.Change<Record, ?> change : changes.values()) {
                    @SuppressWarnings("unchecked")
                    Store.PropertyChange<Record, RecordValue> propertyChange = (Store.PropertyChange<Record, RecordValue>) change;
                    RecordValue value = propertyChange.getValue();
                    Object changeTag = propertyChange.getChangeTag();
                    CardProperty cardProperty = cardStore.findModelWithKey((String) changeTag);
                    if (cardProperty != null) {
                        Store<CardProperty>.Record destStoreRecord = cardStore.getRecord(cardProperty);
                        @SuppressWarnings("unchecked")
                        ColumnConfig<CardProperty, Object> valueColumn =
                                (ColumnConfig<CardProperty, Object>) cardGrid.getColumnModel().findColumnConfig("value");
                        // Adding the change on the value column marks the property as modified in
                        // the card and, through the cardStore handler, on the list store record
                        // too.
                        destStoreRecord.addChange(valueColumn.getValueProvider(), value);
                    }
                }
                disableStoreRecordChangeEvent = false;
            }

            if (!supressEvent) {
                selectionModel.fireEvent(new SelectionChangedEvent(Collections.singletonList(record)));
            }
            // The status bar gets the loader's total and a 1-based position: a record at index 4
            // shows "5", with "1" selected.
            handlerManager.fireEvent(new UpdateStatusBarEvent(
                    makeInfo(
                            String.valueOf(stimateLoader.totalSize()),
                            String.valueOf(record.getIndex() + 1),
                            "1"
                    ),
                    false
            ));
        } else {
            // With no record, the position shows "-" and the selected count "0".
            listStore.replaceAll(Collections.emptyList());
            clearProperties();
            if (!supressEvent) {
                selectionModel.fireEvent(new SelectionChangedEvent(Collections.emptyList()));
            }
            handlerManager.fireEvent(new UpdateStatusBarEvent(
                    makeInfo(
                            String.valueOf(stimateLoader.totalSize()),
                            "-",
                            "0"
                    ),
                    false
            ));
        }
        // Removes any mask set through mask(), since loading ends here.
        Mask.forceUnmask(asWidget());
    }

    /**
     * Column depth defines nesting, and the stack holds the current chain of ancestors. For
     * visible depths 0,1,2,1: A is a root and the stack is [A]; B goes under A, giving [A,B]; C
     * goes under B, giving [A,B,C]; for D the loop pops C and B, D goes under A, and the stack
     * becomes [A,D]. The first visible column is expected to have depth 0.
     */
    private void initProperties() {
        Stack<CardProperty> stackNesting = new Stack<>();

        for (ColumnMetadata columnMetadata : recordSetContext.getTableMetadata().getGrid().getColumns()) {
            // Hidden columns are skipped; their deeper successors attach to the nearest shallower
            // entry still on the stack.
            if (columnMetadata.isInvisible() || columnMetadata.isHiddenInCard()) {
                continue;
            }
            CardProperty prop = new CardProperty(columnMetadata);
            if (columnMetadata.getDeep() == 0) {
                cardStore.add(prop);
                stackNesting.clear();
                stackNesting.push(prop);
            } else {
                int deepProperty = prop.getMetadata().getDeep();

                int deepLastElement = stackNesting.lastElement().getMetadata().getDeep();
                if (deepProperty <= deepLastElement) {
                    while (deepProperty <= deepLastElement) {
                        stackNesting.pop();
                        deepLastElement = stackNesting.lastElement().getMetadata().getDeep();
                    }
                }

                cardStore.add(stackNesting.lastElement(), prop);

                if (deepProperty > deepLastElement) {
                    stackNesting.push(prop);
                } else if (deepProperty == deepLastElement) {
                    stackNesting.pop();
                    stackNesting.push(prop);
                }
            }
        }
    }

    /**
     * These keys are read by UpdateStatusBarEvent handlers: total count, 1-based position, and
     * selected count.
     */
    private HashMap<String, String> makeInfo(String total, String rangeS, String selected) {
        HashMap<String, String> info = new HashMap<String, String>(3);
        info.put("total", total);
        info.put("rangeS", rangeS);
        info.put("selected", selected);
        return info;
    }

    /**
     * The marker handler decides the new marked state; the store update repaints that row. Clicks
     * are ignored while no marker handler is set.
     */
    private void onMarkerClick(CardNameCellMarkerClickEvent event) {
        if (markerHandler != null) {
            CardProperty prop = event.getProp();
            prop.setMarked(markerHandler.onMarkerClick(prop.getMetadata()));
            cardGrid.getTreeStore().update(prop);
        }
    }

    /**
     * Icons come from the context's external provider. Entries containing "base64" are shown as
     * 16×16 image URIs, and numeric entries above 1 are looked up through StimateIconsHelper;
     * others are skipped. A FillToolItem then pushes the title label to the right edge.
     */
    protected void rebuildHeaderPanel(Record record) {
        headerToolBar.clear();
        if (record == null) return;

        String[] images = recordSetContext.getExternalIconProvider() != null
                ? recordSetContext.getExternalIconProvider().getValue(record) : null;
        if (!Lists.isNullOrEmpty(images)) {
            for (String imgUrl : images) {
                if (Strings.isNullOrEmpty(imgUrl)) {
                    continue;
                }
                String html = null;
                if (imgUrl.contains("base64")) {
                    html = IconHelper
                            .getHTML(IconHelper.getImageResource(UriUtils.fromTrustedString(imgUrl), 16, 16));
                } else if (Ints.tryParse(imgUrl) != null && Ints.tryParse(imgUrl) > 1) {
                    html = IconHelper.getHTML(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon(imgUrl)));
                }
                if (html != null) {
                    headerToolBar.add(new LabelToolItem(html));
                }
            }
        }
        headerToolBar.add(new FillToolItem());
        LabelToolItem titleLabel = new LabelToolItem();
        titleLabel.getElement().getStyle().setProperty("fontFamily", AbiCommonResources.CSS.fontFamily());
        titleLabel.getElement().getStyle().setProperty("fontSize", AbiCommonResources.CSS.fontSize());
        titleLabel.getElement().getStyle().setProperty("whiteSpace", "nowrap");
        titleLabel.setLabel(record.getTitle());
        headerToolBar.add(titleLabel);
        headerToolBar.clearSizeCache();
        // The height is fixed to the same 24 px row the container layout reserves.
        headerToolBar.setHeight(24);
        headerToolBar.forceLayout();
    }

    /**
     * Deferred so editing starts after the grid has redrawn from init or refresh. The record is
     * checked when the command runs, and column 1 is the value column.
     */
    private void startEditing(final int row) {
        Scheduler.get().scheduleDeferred(() -> {
            if (record != null) {
                int col = 1;
                Grid.GridCell cell = new Grid.GridCell(row, col);
                cardGrid.getGridEditing().startEditing(cell);
            }
        });
    }

}
