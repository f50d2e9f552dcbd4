/*
 * Shows one Record from the shared tree store of a RecordSetViewSupport as an editable property
 * tree, with a navigation bar, a title header and a context menu of actions. The property tree is
 * built from the grid metadata columns, and init fills it from the current record: it loads the
 * record first if it is not loaded yet, then copies field values and the main store's pending
 * changes into the card store. Edits in the card store are forwarded as changes to the support
 * object, and saveChanges persists them and re-runs init with the saved record. Moving to another
 * record and creating a record while one is shown both call saveChanges first, so pending values
 * are pushed before the card switches. The record field is the state that every action reads and
 * that init replaces.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Padding;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.ShowEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadataChange;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordHelperExtensionValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToStateConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.AfterUpdateRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DataLoadedAndDrewEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.EditableStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.NavigationRecordBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.LogicSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.StoreNavigationHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * Карточка записи: показывает поля текущей записи в виде дерева свойств.
 */
@Deprecated
public class CardPanel extends VerticalLayoutContainer implements RecordSetView, RecordSetInjectDataSupport {
    /**
     * Localized texts shared by action hints, menu items and the delete confirmation dialog.
     */
    protected static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;

    /**
     * Grid that renders the card properties and hosts their editors; built in
     * createCardPropertyGrid together with the context menu and default actions.
     */
    private CardPropertyGrid cardGrid;

    /**
     * Holds one CardProperty per column shown in the card, keyed by the column metadata id and
     * nested by column depth; initProperties fills it and applyColumnMetadataChanges rebuilds it.
     */
    private PropertyStore<CardProperty> cardStore;

    /**
     * Bound to the shared tree store in single mode; init selects the shown record here, so
     * selection listeners follow the card's current record.
     */
    private final LogicSelectionModel selectionModel = new LogicSelectionModel();

    private NavigationRecordBar<Record> navigationBar;

    private final HBoxLayoutContainer headerPanel;

    private Label titleLabel;

    /**
     * Fetches full data for records that are not loaded yet; when it is null, init shows a record
     * as it is.
     */
    private ModelLoader<Record> modelsLoader;

    private final RecordSetViewSupport recordSetViewSupport;


    /**
     * Column definitions for the card; applyColumnMetadataChanges edits these columns in place
     * before the property tree is rebuilt.
     */
    private GridMetadata gridMetadata;


    /**
     * Record currently shown; null means an empty card. Set by init and cleared in onHide.
     */
    private Record record;

    private LoadableAbiMenu loadableAbiMenu;

    private CheckMenuItem readOnlyMenuItem;

    /**
     * User-level edit switch; the grid is read-only when this is false or when RecordUtils.canEdit
     * rejects the current record.
     */
    private boolean editable = true;

    /**
     * Only affects whether the default create action is enabled.
     */
    private boolean canCreateRecords = true;

    /**
     * Record key to show after the next reloadAll; set when select(String) cannot find the key yet
     * or before a metadata reload, and cleared once reloadAll has used it.
     */
    private String selectAfterLoad;

    private ActionsList actions;

    /**
     * Passed to the grid as a hook before a script runs on a field: it first saves the current
     * record and only then reports success with null, or passes the save failure on to the given
     * callback.
     */
    private final StimateFieldCell.BeforeAblScriptExecute beforeAblScriptExecute = new StimateFieldCell.BeforeAblScriptExecute() {
        @Override
        public void call(Object model, final AsyncCallback<Void> callback) {
            recordSetViewSupport.saveChangesRecord(record, new BaseAsyncCallback<Record>() {
                @Override
                protected void success(Record result) {
                    callback.onSuccess(null);
                }

                @Override
                protected void failure(Throwable caught) {
                    callback.onFailure(caught);
                }
            });
        }
    };

    /**
     * True only while the actions come from createDefaultActions; once setActions installs another
     * list, updateDefaultActions leaves its visibility and enabled state alone.
     */
    private boolean isDefaultActions;

    /**
     * The panel stacks three children: the navigation bar, the title header and the property grid.
     * The grid and its context menu are created before the navigation bar.
     */
    public CardPanel(final RecordSetViewSupport rssh, final ModelLoader<Record> modelLoader, final GridMetadata gridMetadata,
            ColumnConfigsFactory columnConfigsFactory) {
        super();
        recordSetViewSupport = rssh;
        this.gridMetadata = gridMetadata;
        modelsLoader = modelLoader;
        // Binding to the support's tree store makes selection events refer to the same Record
        // instances the rest of the view works with.
        selectionModel.bind(recordSetViewSupport.getTreeStore());
        selectionModel.setSelectionMode(Style.SelectionMode.SINGLE);
        ensureDebugId("cardPanel");
        setTabIndex(0);
        // When the shared store reports updated records while the card is visible, the card is
        // re-initialized with the first updated item, so an update of records A and B shows A.
        // Empty updates and updates while hidden are ignored.
        rssh.getTreeStore().addStoreUpdateHandler(new StoreUpdateEvent.StoreUpdateHandler<Record>() {
            @Override
            public void onUpdate(StoreUpdateEvent<Record> event) {
                if (event.getItems().isEmpty())
                    return;
                if (isVisible())
                    init(event.getItems().get(0));
            }
        });

        headerPanel = new HBoxLayoutContainer();
        headerPanel.setBorders(false);
        headerPanel.setTabIndex(0);
        headerPanel.setHeight(20);
        headerPanel.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.MIDDLE);
        headerPanel.setPadding(new Padding(0, 5, 0, 5));
        headerPanel.addStyleName(AbiCommonResources.CSS.toolbarBackground());
        // Also creates the context menu and the default actions, whose hotkeys target the grid.
        createCardPropertyGrid(columnConfigsFactory);

        // The navigation handler reaches the active record and the support object through this
        // panel, so it always sees the current record rather than a copy.
        navigationBar = new NavigationRecordBar<Record>(new StoreNavigationHandler(
                new StoreNavigationHandler.HasRecordSetViewSupport() {
                    @Override
                    public Record getActiveRecord() {
                        return CardPanel.this.getActiveRecord();
                    }

                    @Override
                    public RecordSetViewSupport getRecordSetViewSupport() {
                        return CardPanel.this.recordSetViewSupport;
                    }
                }), true);
        // Switching records through the bar first saves pending edits; the new record is shown
        // only after the save succeeds or when nothing was dirty, so a failed save leaves the card
        // on the old record.
        navigationBar.addValueChangeHandler(new ValueChangeHandler<Record>() {
            @Override
            public void onValueChange(final ValueChangeEvent<Record> event) {
                CardPanel.this.saveChanges(new BaseAsyncCallback<Void>() {
                    @Override
                    protected void success(Void result) {
                        init(event.getValue());
                    }
                });
            }
        });

        // Width 1 means full width and height -1 means the child's own height; the grid gets
        // height 1 and fills the remaining space.
        this.add(navigationBar, new VerticalLayoutData(1, -1));
        this.add(headerPanel, new VerticalLayoutData(1, -1));
        this.add(cardGrid, new VerticalLayoutData(1, 1));
    }

    /**
     * Empties the card: every property value becomes null, pending card edits are dropped, the
     * view is redrawn with refresh(false), and the header title is removed.
     */
    protected void clearProperties() {
        for (CardProperty prop : cardStore.getAll())
            prop.setValue(null);
        cardGrid.getTreeStore().rejectChanges();
        cardGrid.getView().refresh(false);
        rebuildHeaderPanel(null);
    }

    /**
     * Saves without a completion callback.
     */
    @Override
    public void commitChanges() {
        saveChanges(null);
    }

    private void createCardPropertyGrid(final ColumnConfigsFactory columnConfigsFactory) {
        // Keys are column metadata ids; init relies on this when it looks up change tags from the
        // main store as card store keys.
        cardStore = new PropertyStore<CardProperty>(new ModelKeyProvider<CardProperty>() {
            @Override
            public String getKey(final CardProperty item) {
                return item.getMetadata().getId();
            }
        });
        cardGrid = new CardPropertyGrid(cardStore, columnConfigsFactory, beforeAblScriptExecute);

        cardGrid.addHandler(new BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler() {
            @Override
            public void onBeforeStateValueChangedEvent(final BeforeStateValueChangedEvent event) {
                // Blocks state-box changes on records that RecordUtils.canEdit rejects.
                event.setCancelled(!RecordUtils.canEdit(record));
            }
        }, BeforeStateValueChangedEvent.TYPE);
        cardGrid.addStateValueChangedEventHandler(new StateValueChangedEvent.StateValueChangedEventHandler() {
            @Override
            public void onStateValueChangedEvent(StateValueChangedEvent event) {
                onStateValueChanged(event);
            }
        });
        cardGrid.addFieldCompletedEditEventHandler(new FieldCompletedEditEvent.FieldCompletedEditEventHandler() {
            @Override
            public void onFieldCompletedEditEvent(FieldCompletedEditEvent e) {
                // After a field finishes an edit handled by the grid, local card changes are
                // dropped and the record is reloaded so the card shows the stored result.
                onFieldChangedByAbl(record);
            }
        });
        // Forwards each card property edit to the support object as a change on the current record
        // for that column. Only the first change of the property record is passed on, taken as a
        // RecordValue.
        cardStore.addStoreRecordChangeHandler(new StoreRecordChangeEvent.StoreRecordChangeHandler<CardProperty>() {
            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public void onRecordChange(StoreRecordChangeEvent<CardProperty> event) {
                Store.Record storeRecord = event.getRecord();
                Collection<Store.Change<CardProperty, ?>> changes = storeRecord.getChanges();
                if (!changes.isEmpty())
                    recordSetViewSupport.addChange(record, ((CardProperty) storeRecord.getModel()).getMetadata(),
                            (RecordValue) changes.iterator().next().getValue());
            }
        });
        // createMenu also builds the default actions, so the grid must exist before this call
        // because the actions target it for keyboard events.
        cardGrid.setContextMenu(createMenu());
        // Needs gridMetadata, which the constructor assigns before calling createCardPropertyGrid.
        initProperties();
    }

    /**
     * Builds the four default actions under the ids save, rejectChanges, create and delete;
     * rebuildContextMenu and updateDefaultActions look them up by exactly these ids.
     */
    private void createDefaultActions() {
        actions = ActionsBuilder
                .create()
                .action("create", this::createRecord)
                .hint(MESSAGES.insertRecord())
                .icon(CommonResources.$.actionCreate())
                .hotkey("Insert")

                .action("save", this::commitChanges)
                .hint(MESSAGES.applyChanges())
                .icon(CommonResources.$.actionSave())
                .hotkey("Ctrl+S")

                .action("delete", () -> delete(true))
                .hint(MESSAGES.deleteRecord())
                .icon(CommonResources.$.actionRemove())
                .hotkey("Ctrl+Delete")

                .action("rejectChanges", () -> rejectChanges(false))
                .hint(MESSAGES.rejectChanges())

                .buildActionsList();

        // Hotkeys such as Insert and Ctrl+S fire only when keyboard events reach the grid.
        actions.setKeyboardEventsTargets(cardGrid);
        isDefaultActions = true;

    }

    /**
     * The read-only check item toggles editing inversely: checked means setEditable(false). Each
     * time the menu opens, the default actions are re-evaluated and the cached menu size is
     * cleared, because items may have been shown or hidden since the last display.
     */
    private Menu createMenu() {

        loadableAbiMenu = new LoadableAbiMenu();
        readOnlyMenuItem = new CheckMenuItem(MESSAGES.readOnlyMode());
        readOnlyMenuItem.addSelectionHandler(event -> setEditable(!readOnlyMenuItem.isChecked()));

        createDefaultActions();
        rebuildContextMenu();
        loadableAbiMenu.addShowHandler((ShowEvent e) -> {
            updateDefaultActions();
            loadableAbiMenu.clearSizeCache();
        });
        return loadableAbiMenu;
    }

    /**
     * Masks the panel and asks the support object to create a record under the same tree parent as
     * the current record, or under no parent when the card is empty, then shows the created
     * record.
     */
    private void createNewRecordInternal() {
        Mask.mask(CardPanel.this, "Создание новой записи");
        recordSetViewSupport.createRecord(
                record,
                record != null ? recordSetViewSupport.getTreeStore().getParent(record) : null,
                false,
                new BaseAsyncCallback<Record>(this) {
                    @Override
                    protected void success(Record result) {
                        CardPanel.this.init(result);
                    }
                });
    }

    /**
     * Lets the navigation bar update its buttons for the current record.
     */
    private void enableButtons() {
        navigationBar.checkEnadled();
    }

    /**
     * Copies a record into the properties. Pending card edits are rejected first, so edits made on
     * the previous record are not carried over. State-box properties get their state converted
     * from the stored order, and values are read by column field name.
     */
    protected void fillProperties(Record record) {
        cardGrid.getTreeStore().rejectChanges();
        cardGrid.setRecord(record);
        for (CardProperty prop : cardStore.getAll()) {
            if (prop.hasStateBox())
                prop.setStateValue(StateBoxState.byOrder(RecordHelperExtensionValueProvider.getInstance().getState(record, prop.getMetadata())));
            prop.setValue(record.get(prop.getMetadata().getFieldName()));
        }
        cardGrid.getView().refresh(false);
        rebuildHeaderPanel(record);
    }

    public void focus() {
        cardGrid.focus();
    }

    /**
     * Drops cached sizes of the header and grid so both are measured again during layout.
     */
    @Override
    public void forceLayout() {
        headerPanel.clearSizeCache();
        cardGrid.clearSizeCache();
        super.forceLayout();
    }

    /**
     * Runs the tool button on the current record with an empty list of other records, then reloads
     * the card whether the action succeeded or failed.
     */
    @Override
    public void handleToolButtonAction(String buttonId) {
        recordSetViewSupport.handleToolButtonAction(record, Collections.<Record> emptyList(), buttonId, new BaseAsyncCallback<Void>() {
            @Override
            protected void onAny(final Void result, final Throwable caught) {
                reloadSelectedRecords();
            }
        });
    }

    /**
     * True while the card grid's store holds unsaved property edits.
     */
    public boolean hasModifiedRecords() {
        return !cardGrid.getTreeStore().getModifiedRecords().isEmpty();
    }

    /**
     * Central entry point for showing a record. The grid is enabled only when there is a record;
     * an unloaded record is fetched first, while a loaded record is shown at once together with
     * any unsaved changes from the main store.
     */
    private void init(final Record record) {
        cardGrid.setEnabled(record != null);
        // Loading happens only when the record exists, is not loaded yet and a loader is
        // available; otherwise the record is shown as it is.
        if (record != null && !record.isLoaded() && modelsLoader != null) {
            Mask.mask(CardPanel.this, MESSAGES.loadingData());
            modelsLoader.loadModels(Arrays.asList(record), new BaseAsyncCallback<List<Record>>(CardPanel.this) {
                @Override
                protected void success(List<Record> result) {
                    CardPanel.this.clearProperties();
                    if (!result.isEmpty()) {
                        Record loadedRecord = result.get(0);
                        loadedRecord.setLoaded(false);
                        // Switches to the store's own instance matching the fetched record and
                        // merges the fetched data into it, so the card and the main store edit the
                        // same object.
                        CardPanel.this.record = recordSetViewSupport.getTreeStore().findModel(loadedRecord);
                        modelsLoader.merge(CardPanel.this.record, loadedRecord);
                        // Read-only when the user turned editing off or the loaded record does not
                        // allow edits.
                        cardGrid.setReadOnly(!editable || !RecordUtils.canEdit(loadedRecord));
                        fillProperties(record);
                        enableButtons();
                        selectionModel.select(CardPanel.this.record, false);
                    }
                }
            });
        } else {
            CardPanel.this.record = record;
            if (record != null) {
                // Same read-only rule as in the loading path, applied to the record passed in.
                cardGrid.setReadOnly(!editable || !RecordUtils.canEdit(record));
                fillProperties(record);
                // Переносим несохранённые изменения записи из основного хранилища в карточку
                Store.Record storeRecord = recordSetViewSupport.getTreeStore().getRecord(record);
                Collection<Store.Change<Record, ?>> changes = storeRecord.getChanges();
                for (Store.Change<Record, ?> change : changes) {
                    // Each pending change in the main store carries the column metadata id as its
                    // tag, which is also the card store key; changes whose tag matches no shown
                    // property are skipped.
                    Store.PropertyChange<Record, RecordValue> propertyChange = (Store.PropertyChange<Record, RecordValue>) change;
                    RecordValue value = propertyChange.getValue();
                    Object changeTag = propertyChange.getChangeTag();
                    CardProperty cardProperty = cardStore.findModelWithKey((String) changeTag);
                    if (cardProperty != null) {
                        Store.Record destStoreRecord = cardStore.getRecord(cardProperty);
                        @SuppressWarnings({"unchecked"})
                        ColumnConfig<CardProperty, Object> valueColumn = (ColumnConfig<CardProperty, Object>) cardGrid
                                .getColumnModel().findColumnConfig("value");
                        // Recording the change on the value column marks the property as modified
                        // in the card, so it is shown as edited and hasModifiedRecords reports it.
                        destStoreRecord.addChange(valueColumn.getValueProvider(), value);
                    }
                }
                enableButtons();
            } else {
                clearProperties();
            }
            // Also runs for null, so the selection follows the card when it becomes empty.
            selectionModel.select(CardPanel.this.record, false);
        }
    }

    /**
     * Sets read-only from the caller's flag before init; init then recomputes read-only from
     * editable and the record's edit rights whenever the record is not null.
     */
    @Deprecated
    public void initData(Record record, boolean isGridReadOnly) {
        cardGrid.setReadOnly(isGridReadOnly);
        init(record);
    }

    /**
     * Builds the property tree from the flat column list using column depth. The stack holds the
     * chain of ancestors for the next column. For depths A=0, B=1, C=2, D=1, E=0: A is a root and
     * the stack is [A]; B goes under A, giving [A,B]; C goes under B, giving [A,B,C]; for D the
     * stack is popped back to [A], D goes under A and the stack becomes [A,D]; E is a new root and
     * the stack becomes [E].
     */
    private void initProperties() {
        // Строим дерево свойств по глубине вложенности колонок
        Stack<CardProperty> stackNesting = new Stack<CardProperty>();

        for (ColumnMetadata columnMetadata : gridMetadata.getColumns()) {
            // Columns that are invisible or hidden in the card get no property.
            if (!columnMetadata.isInvisible() && !columnMetadata.isHiddenInCard()) {
                CardProperty prop = new CardProperty(columnMetadata);
                if (columnMetadata.getDeep() == 0) {
                    cardStore.add(prop);
                    stackNesting.clear();
                    stackNesting.push(prop);
                } else {
                    int deepProperty = prop.getMetadata().getDeep();
                    int deepLastElement = stackNesting.lastElement().getMetadata().getDeep();

                    if (deepProperty <= deepLastElement)

                        while (deepProperty <= deepLastElement) {
                            stackNesting.pop();
                            deepLastElement = stackNesting.lastElement().getMetadata().getDeep();
                        }

                    cardStore.add(stackNesting.lastElement(), prop);
                    if (deepProperty > deepLastElement)
                        stackNesting.push(prop);
                    else if (deepProperty == deepLastElement) {
                        stackNesting.pop();
                        stackNesting.push(prop);
                    }

                }
            }
        }
    }

    /**
     * False when the card is empty.
     */
    private boolean isNewRecord() {
        return record != null ? record.isNewRecord() : false;
    }

    /**
     * Cancels any open editor and drops local card edits before reloading, so stale editor values
     * are not written back over the reloaded data.
     */
    protected void onFieldChangedByAbl(Record key) {
        if (cardGrid.getGridEditing().isEditing())
            cardGrid.getGridEditing().cancelEditing();
        cardStore.rejectChanges();
        reloadSelectedRecords();
    }

    /**
     * Forgets the record and empties the card, so the next show starts blank until a record is
     * selected.
     */
    @Override
    protected void onHide() {
        super.onHide();
        record = null;
        clearProperties();
    }

    /**
     * Writes the new state to the column's check field when one is set, and to its own field
     * otherwise, then saves immediately, so state-box changes do not wait for an explicit save.
     */
    protected void onStateValueChanged(StateValueChangedEvent event) {
        ColumnMetadata metadata = (ColumnMetadata) event.getMetadata();
        recordSetViewSupport.addChange(record,
                Strings.isNullOrEmpty(metadata.getCheckField()) ? metadata.getFieldName() : metadata.getCheckField(), RecordValueToStateConverter
                        .getInstance().convertFieldValue(event.getNewState()));
        saveChanges(null);
    }

    /**
     * A null record leaves the header empty. Otherwise a fill item pushes the title label to the
     * right; the label is created once and reused.
     */
    private void rebuildHeaderPanel(Record record) {
        headerPanel.clear();
        if (record == null)
            return;
        headerPanel.add(new FillToolItem());

        if (titleLabel == null) {
            titleLabel = new Label();
            titleLabel.getElement().getStyle().setProperty("fontFamily", AbiCommonResources.CSS.fontFamily());
            titleLabel.getElement().getStyle().setProperty("fontSize", AbiCommonResources.CSS.fontSize());
            titleLabel.getElement().getStyle().setProperty("whiteSpace", "nowrap");
        }
        titleLabel.setText(record.getTitle());
        headerPanel.add(titleLabel);
        // Clearing the cached size and setting the height again before forceLayout makes the
        // header measure the new title text.
        headerPanel.clearSizeCache();
        headerPanel.setHeight(20);
        headerPanel.forceLayout();
    }

    /**
     * Cancels any open editor and discards both the card's edits and the pending changes held by
     * the support object.
     */
    @Override
    public void rejectChanges(boolean withConfirm) {
        if (cardGrid.getGridEditing().isEditing())
            cardGrid.getGridEditing().cancelEditing();
        cardStore.rejectChanges();
        recordSetViewSupport.rejectChanges();
    }

    /**
     * Completes an open editor first so its value reaches the store. A save happens only when the
     * main store record is dirty; on success the card is re-initialized with the saved record and
     * an AfterUpdateRecordEvent is fired. When nothing is dirty the callback succeeds at once. The
     * callback may be null.
     */
    private void saveChanges(final AsyncCallback<Void> asyncCallback) {
        if (cardGrid.getGridEditing().isEditing())
            cardGrid.getGridEditing().completeEditing();
        // The main store record becomes dirty through the addChange calls forwarded from card
        // edits.
        if (recordSetViewSupport.getTreeStore().getRecord(record).isDirty()) {
            // Commits the card's own pending edits before the save is sent.
            cardStore.commitChanges();
            recordSetViewSupport.saveChangesRecord(record, new BaseAsyncCallback<Record>() {
                @Override
                protected void failure(Throwable caught) {
                    if (asyncCallback != null)
                        asyncCallback.onFailure(caught);

                }

                @Override
                protected void success(Record result) {
                    CardPanel.this.init(result);
                    fireEvent(new AfterUpdateRecordEvent(result.getRecordId()));
                    if (asyncCallback != null)
                        asyncCallback.onSuccess(null);

                }
            });

        } else if (asyncCallback != null)
            asyncCallback.onSuccess(null);

    }

    /**
     * Selection listeners are served by the shared selection model, which init updates on every
     * record change.
     */
    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<Record> handler) {
        return selectionModel.addSelectionHandler(handler);
    }

    @Override
    public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<Record> handler) {
        return selectionModel.addSelectionChangedHandler(handler);
    }

    /**
     * With confirmation, deletion runs only after the user agrees in the workspace dialog. The
     * record returned by the delete call becomes the shown one, and a null result empties the card
     * through init.
     */
    @Override
    public void delete(boolean withConfirm) {
        if (withConfirm)
            Application.getWorkspace().confirm(MESSAGES.deleteConfirmHeading(), MESSAGES.deleteConfirmRecordText(), new Runnable() {
                @Override
                public void run() {
                    Mask.mask(CardPanel.this, "Удаление записи...");
                    recordSetViewSupport.deleteRecord(record, new BaseAsyncCallback<Record>(CardPanel.this) {
                        @Override
                        protected void success(Record result) {
                            init(result);
                        }
                    });
                }
            });
        else {
            Mask.mask(CardPanel.this, "Удаление записи...");
            recordSetViewSupport.deleteRecord(record, new BaseAsyncCallback<Record>(CardPanel.this) {
                @Override
                protected void success(Record result) {
                    CardPanel.this.init(result);
                }
            });
        }

    }

    /**
     * Reloads the current record through the support object, then shows it again and fires
     * AfterUpdateRecordEvent with its id.
     */
    @Override
    public void reloadSelectedRecords() {
        recordSetViewSupport.reloadRecord(record, new BaseAsyncCallback<Void>() {
            @Override
            protected void success(Void result) {
                CardPanel.this.init(record);
                fireEvent(new AfterUpdateRecordEvent(record.getRecordId()));
            }
        });
    }

    /**
     * When the key is not in the store yet, it is remembered for the next reloadAll and the card
     * is emptied meanwhile, since the lookup returns null.
     */
    @Override
    public void select(String id) {
        Record r = recordSetViewSupport.getTreeStore().findModelWithKey(id);
        if (r == null)
            selectAfterLoad = id;
        init(recordSetViewSupport.getTreeStore().findModelWithKey(id));
    }

    @Override
    public void select(Record record) {
        init(record);
    }


    /**
     * With a record shown, its pending edits are saved first and the new record is created only
     * after that save succeeds.
     */
    @Override
    public void createRecord() {
        if (record != null)
            saveChanges(new BaseAsyncCallback<Void>() {
                @Override
                protected void success(Void result) {
                    CardPanel.this.createNewRecordInternal();
                }
            });
        else
            createNewRecordInternal();
    }

    @Override
    public void createChildRecord() {
    }

    /**
     * Returns at most one record: the one shown, or an empty list.
     */
    @Override
    public List<Record> getSelectedRecords() {
        return record != null ? Collections.singletonList(record) : Collections.<Record> emptyList();
    }

    /**
     * Uses the shared store's key provider, so the id matches the keys that select(String) and
     * reloadAll look up.
     */
    public String getActiveRecordId() {
        return record == null ? null : recordSetViewSupport.getTreeStore().getKeyProvider().getKey(record);
    }

    @Override
    public Record getActiveRecord() {
        return record;
    }

    /**
     * Needs the menu built by createMenu during construction.
     */
    @Override
    public void setMenuLoader(LoadableAbiMenu.MenuLoader menuLoader) {
        loadableAbiMenu.setLoader(menuLoader);
    }

    @Override
    public AbstractStoreSelectionModel<Record> getSelectionModel() {
        return selectionModel;
    }

    /**
     * Acts only on a real change, which keeps the read-only menu item in sync and avoids firing
     * EditableStateChangedEvent twice for the same value.
     */
    @Override
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            // With no active record only the editable flag decides read-only.
            cardGrid.setReadOnly(!editable || getActiveRecord() != null && !RecordUtils.canEdit(getActiveRecord()));
            readOnlyMenuItem.setChecked(!editable);
            fireEvent(new EditableStateChangedEvent(editable));
            updateDefaultActions();
        }
    }

    @Override
    public boolean isEditable() {
        return editable;
    }


    /**
     * Reloads the root level of the tree with refresh turned on in the config, then shows the
     * remembered record if it is found, otherwise the first record.
     */
    @Override
    public void reloadAll() {
        recordSetViewSupport.getConfig().setCallRefresh(true);

        recordSetViewSupport.loadChilds(null, new BaseAsyncCallback<Void>() {

            @Override
            protected void success(Void result) {
                Record sr = null;
                if (selectAfterLoad != null) {
                    sr = recordSetViewSupport.getTreeStore().findModelWithKey(selectAfterLoad);
                    selectAfterLoad = null;
                }

                if (sr == null)
                    sr = recordSetViewSupport.getFirstRecord();
                init(sr);
            }
        });
    }

    @Override
    public HandlerRegistration addAfterUpdateRecordEventHandler(AfterUpdateRecordEvent.AfterUpdateRecordEventHandler handler) {
        return addHandler(handler, AfterUpdateRecordEvent.TYPE);
    }

    @Override
    public HandlerRegistration addDataLoadedAndDrewEventHandler(DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler handler) {
        return addHandler(handler, DataLoadedAndDrewEvent.TYPE);
    }

    public RecordSetViewSupport getRecordSetViewSupport() {
        return recordSetViewSupport;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    /**
     * False when editing is off, when the list is null or empty, or when RecordUtils.canDelete
     * rejects any record in it.
     */
    @Override
    public boolean canDeleteRecords(List<Record> records) {
        if (!isEditable())
            return false;
        if (records == null || records.isEmpty())
            return false;
        for (Record r : records)
            if (!RecordUtils.canDelete(r))
                return false;
        return true;
    }

    @Override
    public RecordCellDecorator getRecordCellDecorator() {
        return cardGrid.getRecordCellDecorator();
    }

    @Override
    public void setRecordCellDecorator(RecordCellDecorator cellDecorator) {
        cardGrid.setRecordCellDecorator(cellDecorator);
    }

    @Override
    public ActionsList getActions() {
        return actions;
    }

    /**
     * A null list is ignored. The previous list is cleared and the menu rebuilt; the new list must
     * contain the ids save, rejectChanges, create and delete, because rebuildContextMenu looks
     * them up.
     */
    @Override
    public void setActions(ActionsList actions) {
        if (actions == null)
            return;

        if (this.actions != null)
            this.actions.clear();
        this.actions = actions;
        isDefaultActions = false;
        rebuildContextMenu();
    }

    /**
     * Menu order is save, reject, create, delete, then a separator and the read-only check item.
     */
    private void rebuildContextMenu() {
        loadableAbiMenu.clear();
        actions.get("save").addTo(loadableAbiMenu);
        actions.get("rejectChanges").addTo(loadableAbiMenu);
        actions.get("create").addTo(loadableAbiMenu);
        actions.get("delete").addTo(loadableAbiMenu);

        loadableAbiMenu.add(new SeparatorMenuItem());
        loadableAbiMenu.add(readOnlyMenuItem);


    }

    @Override
    public void setCanCreateRecords(boolean canCreateRecords) {
        this.canCreateRecords = canCreateRecords;
    }

    @Override
    public boolean getCanCreateRecords() {
        return canCreateRecords;
    }

    @Override
    public void setEditCellChecker(EditCellChecker checker) {
        cardGrid.setEditCellChecker(checker);
    }

    @Override
    public HandlerRegistration addEditableStateChangedEventHandler(EditableStateChangedEvent.EditableStateChangedEventHandler handler) {
        return addHandler(handler, EditableStateChangedEvent.TYPE);
    }

    /**
     * Shows save and reject only when there are changes, and create and delete only when there are
     * none. For example, one edited property gives hasChanges true, so save and reject appear and
     * create and delete are hidden. A new unsaved record also counts as a change.
     */
    private void updateDefaultActions() {
        if (!isDefaultActions)
            return;
        boolean recordNotNull = getActiveRecord() != null;
        boolean hasChanges = cardGrid.getTreeStore().getModifiedRecords().size() > 0 || isNewRecord();

        actions.get("save").setVisible(hasChanges);
        actions.get("rejectChanges").setVisible(hasChanges);
        actions.get("create").setVisible(!hasChanges);
        actions.get("delete").setVisible(!hasChanges);

        actions.get("save").setEnabled(editable);
        actions.get("rejectChanges").setEnabled(editable);
        actions.get("create").setEnabled(editable && canCreateRecords);
        // Delete needs editing enabled, a shown record and delete rights on it.
        actions.get("delete").setEnabled(editable && recordNotNull && canDeleteRecords(getSelectedRecords()));

    }

    /**
     * A null array is ignored. The order matters: pending edits are rejected, the shown record's
     * id is remembered, the metadata is changed, the property tree is rebuilt from the new
     * columns, and reloadAll then shows the remembered record again.
     */
    @Override
    public void applyColumnMetadataChanges(ColumnMetadataChange[] columnMetadataChanges) {
        if (columnMetadataChanges != null) {
            rejectChanges(false);
            selectAfterLoad = getActiveRecordId();
            ColumnMetadataUtils.applyColumnMetadataChanges(gridMetadata.getColumns(), columnMetadataChanges);
            cardStore.clear();
            initProperties();
            reloadAll();
        }
    }

    /**
     * Hiding the bar leaves the header and grid in place.
     */
    public void setVisibleNavigationBar(boolean visible) {
        navigationBar.setVisible(visible);
    }

    @Override
    public Record getSelectedItem() {
        return record;
    }

    @Override
    public List<Record> getSelectedItems() {
        return Collections.singletonList(record);
    }

    /**
     * Records the change through the support object and saves the record at once with no callback,
     * so the result is not reported back to the caller.
     */
    @Override
    public void addChangeAndSave(Record record, ColumnMetadata columnMetadata, RecordValue value) {
        recordSetViewSupport.addChange(record, columnMetadata, value);
        recordSetViewSupport.saveChangesRecord(record, null);
    }

    /**
     * Delegates to the support object, which holds the column metadata.
     */
    @Override
    public ColumnMetadata getColumnMetadataWithEditorConfig(String fieldname) {
        return recordSetViewSupport.getColumnMetadataWithEditorConfig(fieldname);
    }
}
