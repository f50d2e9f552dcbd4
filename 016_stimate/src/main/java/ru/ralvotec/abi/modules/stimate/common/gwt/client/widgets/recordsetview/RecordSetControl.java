/*
 * Drives a server-backed record table on the client: it keeps the shared selection and edit state
 * in a RecordSetContext, sends table commands (refresh, save, create, delete, sort, filter, group,
 * expand, fast search) through TableRpc, and re-initializes the buffered loader with each returned
 * row count before reselecting rows. A RecordSetView2 attaches through setView and reports its
 * grid events to a handler that forwards them to the protected on* methods here. Edits collect in
 * the context's change map against one modified record until a save sends them; selecting another
 * row while edits exist cancels that selection, keeps it in nextSelect and saves first, and the
 * save callback then applies it. Selection calls made before the loader is initialized wait for
 * it. Pending server updates are tracked in updatesPending and are either committed automatically
 * or reported to a master control through UpdatesPengingsAware.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.CollapseItemEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.event.ExpandItemEvent;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommandContext;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadataChange;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.GroupRowConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToStateConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ColumnFiltersChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DownArrowKeydownInGridOnLastRowEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.GroupingColumnEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlGroupChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlReloadEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlSortChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlViewChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.SortChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PromiseTimerConditional;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.Editable;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.HasSupportSelection;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.LogicSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.ColumnFilterComponent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions.BaseActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.GridPasteEvent;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.util.FormatUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.workspace.notifications.model.NotificationType;

/**
 * Works as a non-visual controller: getWidget returns a placeholder Label rather than the view,
 * and its own events fire through a lazily created HandlerManager whose source is this control.
 */
public class RecordSetControl implements Editable, HasSupportSelection<Record>, UpdateStatusBarEvent.HasUpdateStatusBarEventHandlers,
    RecordSetInjectDataSupport, RecordSetControlReloadEvent.HasRecordSetControlReloadEventHandlers,
    RecordSetControlSortChangedEvent.HasRecordSetControlSortChangedEventHandlers,
    RecordSetControlGroupChangedEvent.HasRecordSetControlGroupChangedEventHandlers,
    RecordSetControlViewChangedEvent.HasRecordSetControlViewChangedEventHandlers, UpdatesPengingsAware {

  /**
   * Keys rows for GXT stores: every record flagged new maps to one fixed key, and saved rows are
   * keyed by position rather than by id. After a reload that shifts rows, key "7" therefore names
   * whatever record now sits at index 7.
   */
  public static final ModelKeyProvider<Record> MKP = record ->
      record.isNewRecord() ? "newRecordId" : String.valueOf(record.getIndex());

  protected static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;
  /**
   * Created on first use by ensureHandlers; code here always goes through that method, so it is
   * never read while still null.
   */
  private HandlerManager handlerManager;
  private GroupingHandlerRegistration handlerRegistration = new GroupingHandlerRegistration();
  /**
   * Only carries selection events to outside listeners added through addSelectionChangedHandler;
   * select and onSelectionChanged fire into it.
   */
  private final LogicSelectionModel selectionModel = new LogicSelectionModel();
  private final Label fakeWidget = new Label();
  private final RpcRequestBuilder requestBuilder;
  /**
   * Every server response that changes the set calls init with the new row count; the selectBy*
   * methods wait until it reports initialized.
   */
  private final StimateBufferedLoader stimateLoader;
  private final RecordSetContext<?> context;
  private final RecordSetControlClipboardSupport clipboardSupport;
  private final RecordSetControlGridViewSortSupport sortSupport;
  /**
   * Null until setView runs. firstInit starts from the constructor, before any view exists, and
   * reaches the view only through updateView, which checks for null.
   */
  private RecordSetView2 view;
  private RecordSetView2.RecordSetViewHandler handler;
  /**
   * Selection to apply after the next save or refresh finishes; checkNextSelect consumes it once
   * and resets it, and some refresh paths drop it without using it.
   */
  private NextSelect nextSelect;
  /**
   * True while the server reports pending updates or any child is registered in
   * updatesPengingAwareChilds.
   */
  protected boolean updatesPending;
  private Consumer<RecordSetWrapper> tuner;

  /**
   * One-shot flag read and reset by saveRecordCallback on both success and failure; while set, a
   * save leaves the loader and the selection as they are.
   */
  private boolean doNotChangeSelectionAfterNextSave;

  /**
   * Checked by onDownArrowKeydownInGridOnLastRowEvent before it creates a record.
   */
  private boolean createNewRecordOnDownArrowKeyEnabled;
  private boolean copyRecordsEnabled;
  private boolean pasteRecordsEnabled;
  /**
   * Use to select a record after its load from the server.
   * Select an empty record if callback return null value
   */
  private final BaseAsyncCallback<Record> selectCallback = new BaseAsyncCallback<Record>() {
    @Override
    protected void failure(Throwable caught) {
      // A load failure clears the active and selected records through select(null).
      select(null);
    }

    @Override
    protected void success(Record result) {
      // A null result turns into a one-element list that filterList reduces to null, so select
      // treats it as no selection.
      select(Collections.singletonList(result));
    }
  };

  /**
   * Default outcome handler of sendSaveRequest when no delegate callback is given; it ends a save
   * by clearing the edit state, reloading counts and reselecting.
   */
  private final StimateAsyncResponseCallback<RecordSetWrapper> saveRecordCallback
      = new StimateAsyncResponseCallback<RecordSetWrapper>() {
    @Override
    protected void failure(Throwable caught) {
      super.failure(caught);
      // An edit asked for after the save's refresh is dropped: it would save the refused record again.
      view.startEditingAfterRefresh(null);
      // Resetting here keeps the flag from affecting any save after the next one.
      if (doNotChangeSelectionAfterNextSave) {
        doNotChangeSelectionAfterNextSave = false;
        return;
      }
      // After a refused save, a pending selection is dropped and the still-modified record is
      // selected again, so the user stays on the row whose edits failed.
      nextSelect = null;
      select(Collections.singletonList(context.getModifiedRecord()));
    }

    @Override
    protected void success(StimateAsyncResponse<RecordSetWrapper> result) {
      Record modifiedRecord = context.getModifiedRecord();
      // The new flag is cleared before clearUsavedChanges drops the context's reference, so the
      // saved record is no longer treated as new by isFirstSelected, selectPrev or the MKP key.
      if (modifiedRecord != null && modifiedRecord.isNewRecord()) {
        modifiedRecord.setNewRecord(false);
      }
      clearUsavedChanges();
      if (doNotChangeSelectionAfterNextSave) {
        doNotChangeSelectionAfterNextSave = false;
        return;
      }
      // A save may add rows, so the loader takes the count from the save response before anything
      // is reselected.
      stimateLoader.init(result.getResult().getRecordCount());

      // A detail table reselects through a master refresh: with nothing pending, the first
      // returned record becomes nextSelect, by loader id when restoring by id and the id is known,
      // otherwise by index; a record at index 3 with no loader id gives NextSelect(3).
      if (context.isDetailization()) {
        if (nextSelect == null) {
          Record r = result.getResult().getRecordSet().getRecords()[0];
          // The set's attribute names are attached to the record before the loader derives an id
          // from it.
          r.setAttributes(result.getResult().getRecordSet().getAttributes());
          if (context.isRestoreSelectionById()) {
            String recordId = stimateLoader.getRecordId(r);
            if (recordId == null) {
              nextSelect = new NextSelect(r.getIndex());
            } else {
              nextSelect = new NextSelect(recordId);
            }
          } else {
            nextSelect = new NextSelect(r.getIndex());
          }
        }
        refreshRecord();
      } else {
        // In a main table a pending selection wins; otherwise the row index reported by the server
        // is selected.
        checkNextSelect(() -> selectByIndex(result.getResult().getRecordIndex()));
        handleUpdatesPending(result.getResult().isUpdatesPending());
      }
    }
  };
  /**
   * Children that registered pending updates; the LinkedHashSet keeps registration order and
   * ignores duplicates, and commitPendings and cancelPendings forward to each child and then empty
   * it.
   */
  private Set<UpdatesPengingsAware> updatesPengingAwareChilds = new LinkedHashSet<>();

  public RecordSetControl(RpcRequestBuilder requestBuilder, RecordSetContext<?> recordSetContext) {
    this(requestBuilder, recordSetContext, null, null);
  }

  public RecordSetControl(RpcRequestBuilder requestBuilder, RecordSetContext<?> recordSetContext, Function<Record, String> loaderRecordIdProvider) {
    this(requestBuilder, recordSetContext, null, loaderRecordIdProvider);
  }

  public RecordSetControl(RpcRequestBuilder requestBuilder, RecordSetContext<?> recordSetContext, StimateBufferedLoader bufferedLoader) {
    this(requestBuilder, recordSetContext, bufferedLoader, null);
  }

  /**
   * All public constructors end here. The loader is chosen before clipboardSupport is built, and
   * firstInit runs last because its callback uses the loader; it gets null, so no starting record
   * key is sent.
   */
  private RecordSetControl(RpcRequestBuilder requestBuilder, RecordSetContext<?> recordSetContext,
                           StimateBufferedLoader bufferedLoader, Function<Record, String> loaderRecordIdProvider) {
    this.handlerRegistration = new GroupingHandlerRegistration();
    this.requestBuilder = requestBuilder;
    this.context = recordSetContext;
    this.sortSupport = new RecordSetControlGridViewSortSupport(context);
    this.stimateLoader = (bufferedLoader != null ? bufferedLoader : createStimateBufferedLoader(loaderRecordIdProvider));
    this.clipboardSupport = new RecordSetControlClipboardSupport(this);
    firstInit(null);
  }

  /**
   * Lets a detail context reach this control: children reporting pending updates join this
   * control's set, and a detail's request to refresh its master refreshes this control's active
   * record.
   */
  public static RecordSetContext.MasterHandler asMasterHandler(final RecordSetControl rsControl) {
    return new RecordSetContext.MasterHandler() {
      @Override
      public void handleUpdatesPendingAware(UpdatesPengingsAware updatesPengingAware) {
        rsControl.addUpdatesPendingAwareChild(updatesPengingAware);
      }

      @Override
      public void callMasterRecordRefresh() {
        rsControl.refreshRecord();
      }
    };
  }

  @Override
  public void addChangeAndSave(Record record, ColumnMetadata columnMetadata, RecordValue value) {
    // The column is reduced to its field name, which becomes the change tag.
    addChangeAndSave(record, columnMetadata.getFieldName(), value);
  }

  /**
   * The tag keys the change map; a later value for the same tag on the same record replaces the
   * earlier unsaved one.
   */
  public void addChangeAndSave(Record model, String changeTag, RecordValue value) {
    addChangesAndSave(model, ImmutableMap.of(changeTag, value));
  }

  public void addChangeAndSaveWithCallback(Record model, String changeTag, RecordValue value,
                                           AsyncCallback<Void> saveCallback) {
    addChangesAndSaveWithCallback(model, ImmutableMap.of(changeTag, value), saveCallback);
  }

  /**
   * Does nothing for a null record or an empty map. checkModifiedRecord first clears the change
   * map when model is a different record, so changes from two records never go out together; each
   * entry then joins any earlier unsaved changes for the same record and all are sent in one save.
   */
  public void addChangesAndSave(Record model, Map<String, RecordValue> changes) {
    if (model == null || Lists.isNullOrEmpty(changes)) {
      return;
    }

    checkModifiedRecord(model);

    for (Map.Entry<String, RecordValue> e : changes.entrySet()) {
      addChange(e.getKey(), e.getValue());
    }
    saveRecord();
  }

  /**
   * Works like addChangesAndSave, but saveCallback learns the save outcome; on the null or empty
   * path it is never called.
   */
  public void addChangesAndSaveWithCallback(Record model, Map<String, RecordValue> changes,
                                            AsyncCallback<Void> saveCallback) {
    if (model == null || Lists.isNullOrEmpty(changes)) {
      return;
    }

    checkModifiedRecord(model);

    for (Map.Entry<String, RecordValue> e : changes.entrySet()) {
      addChange(e.getKey(), e.getValue());
    }
    saveRecordWithCallback(saveCallback);
  }

  @Override
  public HandlerRegistration addRecordSetControlReloadEventHandler(RecordSetControlReloadEvent.RecordSetControlReloadEventHandler handler) {
    // Listener methods for this control's own events register on the lazily created manager;
    // selection listeners go to selectionModel instead.
    return ensureHandlers().addHandler(RecordSetControlReloadEvent.TYPE, handler);
  }

  @Override
  public HandlerRegistration addRecordSetControlSortChangedEventHandler(RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler handler) {
    return ensureHandlers().addHandler(RecordSetControlSortChangedEvent.TYPE, handler);
  }

  @Override
  public HandlerRegistration addRecordSetControlGroupChangedEventHandler(RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler handler) {
    return ensureHandlers().addHandler(RecordSetControlGroupChangedEvent.TYPE, handler);
  }

  @Override
  public HandlerRegistration addRecordSetControlViewChangedEventHandler(RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler handler) {
    return ensureHandlers().addHandler(RecordSetControlViewChangedEvent.TYPE, handler);
  }

  @Override
  public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<Record> handler) {
    return selectionModel.addSelectionChangedHandler(handler);
  }

  @Override
  public HandlerRegistration addUpdateStatusBarEventHandler(UpdateStatusBarEvent.UpdateStatusBarEventHandler handler) {
    return ensureHandlers().addHandler(UpdateStatusBarEvent.TYPE, handler);
  }

  /**
   * Can delete all of the passed records.
   *
   * @param records records to check
   * @return {@code true} if the list is not empty and every passed record can be deleted
   */
  public boolean canDeleteRecords(List<Record> records) {
    if (Lists.isNullOrEmpty(records)) {
      return false;
    }
    // Stops at the first record RecordUtils refuses.
    for (Record r : records) {
      if (!RecordUtils.canDelete(r)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Treats the table as empty on the client only: no request is sent, the selection is cleared,
   * and the view redraws only when set and ready.
   */
  public void clearData() {
    stimateLoader.init(0);
    select(null);
    updateView();
  }

  /**
   * The view is masked until the copy response comes. The server returns the copied ids
   * comma-separated, for example "12,13", and those rows are selected.
   */
  public void copy() {
    List<Record> records = context.getSelectedRecords();
    // An empty selection sends nothing, so the view is never masked.
    if (records.isEmpty()) {
      return;
    }
    view.mask(MESSAGES.copying());
    TableRpc.Async.sendCommandReturnRecordSetWrapper(requestBuilder.createCopyRequest(records), new BaseAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void onAny(RecordSetWrapper result, Throwable caught) {
        // Runs on both success and failure; a failure has a null result and only unmasks.
        view.unmask();
        if (result != null && !Strings.isNullOrEmpty(result.getCopiedIds())) {
          // A single copied id goes through selectById; several are fetched together by
          // selectByIds.
          selectByIds(result.getCopiedIds().split(","));
        }
      }
    });
  }

  public void pasteRecords() {
    clipboardSupport.pasteRecords();
  }

  public void copyToClipboard(ActionCommandContext ctx) {
    clipboardSupport.copyToClipboard(ctx);
  }

  public void excludeAttribytesOnPaste(String... attributes) {
    clipboardSupport.excludeAttribytesOnPaste(attributes);
  }

  /**
   * Creates child record of selected record and makes it active. Changes are applied by
   * {@link #saveRecord()}.
   */
  public void createChildRecord() {
    // The active record may be null; the new child then takes index 0.
    Record model = context.getActiveRecord();

    RpcRequest request = requestBuilder.createCreateRecordRequest(true, model);
    TableRpc.Async.sendCommandReturnRecordSetWrapper(request, new ClientAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void success(RecordSetWrapper result) {
        // The returned set is expanded against the table's field list before its first record is
        // used.
        RecordSet expandedRecordSet = RecordUtils.expandRecordSet(result.getRecordSet(), context.getTableMetadata().getFields());
        Record modifiedRecord = expandedRecordSet.getRecords()[0];
        modifiedRecord.setIndex(model != null ? model.getIndex() : 0);
        // Flagged new so select keeps it as the modified record and a later save goes through
        // saveNewRecord, which sends every field.
        modifiedRecord.setNewRecord(true);
        context.setModifiedRecord(modifiedRecord);
        select(Collections.singletonList(modifiedRecord));
        // Unlike createRecord(), this path does not save right away; saveRecord must be
        // called later.
        view.setNewRecord(modifiedRecord);
      }
    });
  }

  /**
   * Creates new record of this table and makes it active. Changes are applied by {@link #saveRecord()}.
   */
  public void createRecord() {
    // The new record is placed next to the active row, shown as new in the view and saved at once.
    Record model = context.getActiveRecord();
    createRecord(model, null, record -> {
      view.setNewRecord(record);
      saveRecord();
    });
  }

  /**
   * beforeSelectCallback выполняется перед select
   * saveCallback выполняется после select и сохраняет запись
   */
  void createRecord(Record siblingRecord, Consumer<Record> beforeSelectCallback, Consumer<Record> saveCallback) {
    // The new record takes the sibling's index, or 0 when there is none. Order of steps: flag it
    // new, make it the modified record, copy marked columns from the sibling, run
    // beforeSelectCallback, select it, then run saveCallback.
    RpcRequest request = requestBuilder.createCreateRecordRequest(false, siblingRecord);
    TableRpc.Async.sendCommandReturnRecordSetWrapper(request, new ClientAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void success(RecordSetWrapper result) {
        RecordSet expandedRecordSet = RecordUtils.expandRecordSet(result.getRecordSet(), context.getTableMetadata().getFields());
        Record modifiedRecord = expandedRecordSet.getRecords()[0];
        modifiedRecord.setIndex(siblingRecord != null ? siblingRecord.getIndex() : 0);
        modifiedRecord.setNewRecord(true);
        // The change map survives only when the loader maps both records to the same id; otherwise
        // it is cleared.
        checkModifiedRecord(modifiedRecord);
        if (siblingRecord != null) {
          // Copy the marked column values from the sibling record to the new record
          for (ColumnMetadata cm : context.getMarkConfigs()) {
            modifiedRecord.set(cm.getFieldName(), siblingRecord.get(cm.getFieldName()));
          }
        }
        if (beforeSelectCallback != null) {
          beforeSelectCallback.accept(modifiedRecord);
        }
        select(Collections.singletonList(modifiedRecord));
        if (saveCallback != null) {
          saveCallback.accept(modifiedRecord);
        }
      }
    });
  }

  public void deleteRecords() {
    List<Record> records = context.getSelectedRecords();
    if (records == null || records.isEmpty()) {
      return;
    }
    // Singular or plural wording follows the count; the view is masked only once the user
    // confirms.
    Application.getWorkspace().confirm(
        MESSAGES.deleteConfirmHeading(),
        records.size() > 1 ? MESSAGES.deleteConfirmRecordsText() : MESSAGES.deleteConfirmRecordText(),
        () -> {
          view.mask(MESSAGES.deletion());
          deleteRecordsInternal(records);
        });
  }

  /**
   * Выполняет команды requests, после чего сервер отправляет обновленный набор записей.
   */
  public void executeAndRefresh(String message, RpcRequest... requests) {
    executeAndRefresh(message, null, requests);
  }

  /**
   * Выполняет команды requests, после чего сервер отправляет обновленный набор записей.
   * Если задан selection, выбирает записи по Id.
   */
  public void executeAndRefresh(String message, String[] selection, RpcRequest... requests) {
    // All requests go in one call, and the callback takes the response as describing the whole
    // refreshed set.
    view.mask(message);
    TableRpc.Async.sendCommandsReturnRecordSetWrapper(requests, new BaseAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void onAny(RecordSetWrapper result, Throwable caught) {
        // a failure (its error shown by the base callback) leaves the records as they were, unmasked
        if (caught != null) {
          view.unmask();
          return;
        }
        // Success discards unsaved edits and re-initializes the loader; the given ids are selected
        // when present, else the server's row index or the previous active record, depending on
        // isRestoreSelectionById.
        clearUsavedChanges();
        stimateLoader.init(result.getRecordCount());
        view.unmask();
        // Detail tables leave updatesPending alone on this path.
        if (!context.isDetailization()) {
          handleUpdatesPending(result.isUpdatesPending());
        }
        if (Lists.isNullOrEmpty(selection)) {
          if (!context.isRestoreSelectionById()) {
            selectByIndex(result.getRecordIndex());
          } else {
            restoreSelection();
          }
        } else {
          selectByIds(selection);
        }
      }
    });
  }

  public void fireEvent(GwtEvent<?> event) {
    // Events fire with this control as source to listeners registered through the add*Handler
    // methods.
    ensureHandlers().fireEvent(event);
  }

  /**
   * Sends filter, grouping and refresh requests in one batch; a non-null recordId is attached to
   * the refresh command as its key.
   */
  public void firstInit(String recordId) {
    RpcRequest[] requests = createFirstInitRequests(recordId).toArray(new RpcRequest[0]);
    TableRpc.Async.sendCommandsReturnRecordSetWrapper(requests, new ClientAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void success(RecordSetWrapper result) {
        if (!context.isDetailization()) {
          handleUpdatesPending(result.isUpdatesPending());
          // Insert permission comes from the server here only for main tables; detail tables take
          // it during refresh and reload.
          context.setCanCreateRecords(!result.isDisableInsert());
        }
        stimateLoader.init(result.getRecordCount());
        // a view set before the answer came has drawn no records yet
        updateView();
      }
    });
  }

  public boolean getCanCreateRecords() {
    return context.isCanCreateRecords();
  }

  @Override
  public ColumnMetadata getColumnMetadataWithEditorConfig(String fieldname) {
    // Several column entries may share one field name; the first whose editor has a config wins,
    // and null means none do.
    for (ColumnMetadata cm : ColumnMetadataUtils.getColumnsMetadata(context.getTableMetadata().getGrid().getColumns(), fieldname)) {
      if (cm.getEditor() != null && cm.getEditor().getEditorConfig() != null) {
        return cm;
      }
    }
    return null;
  }

  public String getRecordId(Record record) {
    // Null-safe: a null record yields null without asking the loader.
    return record != null ? stimateLoader.getRecordId(record) : null;
  }

  @Override
  public Record getSelectedItem() {
    return context.getActiveRecord();
  }

  @Override
  public List<Record> getSelectedItems() {
    return context.getSelectedRecords();
  }

  @Override
  public AbstractStoreSelectionModel<Record> getSelectionModel() {
    return selectionModel;
  }

  public StimateBufferedLoader getStimateLoader() {
    return stimateLoader;
  }

  public RecordSetView2 getView() {
    return view;
  }

  public Widget getWidget() {
    return fakeWidget;
  }

  public void handleToolButtonAction(String buttonId) {
    // Sends the button id with the active and selected records. Success or failure alike, the view
    // is refocused, the current selection is stored as nextSelect and refreshRecord runs.
    StimateAsyncCall.doCall(() -> TableRpc.Async.sendCommandReturnRecordSetWrapperAsync(
        requestBuilder.createHandleToolButtonRequest(buttonId, getSelectedItem(), getSelectedItems()),
        new StimateAsyncResponseCallback<RecordSetWrapper>() {
          @Override
          protected void onAny(StimateAsyncResponse<RecordSetWrapper> result, Throwable caught) {
            view.focus();
            nextSelect = getCurrentSelectionAsNextSelect();
            refreshRecord();
          }
        })
    );
  }

  public boolean hasModifiedOrNewRecord() {
    // A new record is also held as the modified record, so this covers both unsaved edits and
    // unsaved new rows.
    return context.getModifiedRecord() != null;
  }

  @Override
  public boolean isEditable() {
    return context.isEditable();
  }

  public boolean isFirstSelected() {
    Record record = getSelectedItem();
    if (record == null) {
      return false;
    }
    // A new record carries its sibling's index, so it counts as first only when the table has no
    // saved rows.
    if (record.isNewRecord()) {
      return stimateLoader.totalSize() == 0;
    }
    return record.getIndex() == 0;
  }

  public boolean isLastSelected() {
    Record record = getSelectedItem();
    if (record == null) {
      return false;
    }
    if (record.isNewRecord()) {
      // A new record counts as last when the table is empty or it shares the last saved row's
      // index: with 5 rows, a new record at index 4 is last.
      return stimateLoader.totalSize() == 0 || record.getIndex() == stimateLoader.totalSize() - 1;
    }
    // A saved row is last when its index is totalSize-1, for example index 4 of 5.
    return record.getIndex() == stimateLoader.totalSize() - 1;
  }

  public boolean isUpdatesPending() {
    return updatesPending;
  }

  /**
   * Обновляет набор данных и затем заново выбирает текущую и выбранные записи.
   */
  public void refresh() {
    // The active record's id goes first, then the other selected ids without repeating it: active
    // A with selection [A, B] gives ["A", "B"].
    Record master = getSelectedItem();
    List<Record> selection = getSelectedItems();
    List<String> toSelectAfterRefresh = new ArrayList<>();
    if (master != null) {
      toSelectAfterRefresh.add(master.getRecordId());
    }
    if (selection != null) {
      for (Record record : selection) {
        String recordId = record.getRecordId();
        if (master != null && recordId.equals(master.getRecordId())) {
          continue;
        }
        toSelectAfterRefresh.add(recordId);
      }
    }
    refresh(toSelectAfterRefresh.toArray(new String[0]));
  }

  /**
   * Перезагружает данные таблицы с сервера и выбирает записи с идентификаторами selectNext.
   */
  public void refresh(String[] selectNext) {
    // On success a detail table applies column metadata changes and insert permission, while a
    // main table updates its pending state; unsaved edits are then discarded and rows reselected.
    view.mask(MESSAGES.loadingData());
    TableRpc.Async.sendCommandReturnRecordSetWrapper(requestBuilder.createRefreshRequest(), new ClientAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void success(RecordSetWrapper result) {
        if (context.isDetailization()) {
          applyColumnMetadataChanges(result.getColumnMetadataChanges());
          context.setCanCreateRecords(!result.isDisableInsert());
        } else {
          handleUpdatesPending(result.isUpdatesPending());
        }
        stimateLoader.init(result.getRecordCount());
        view.unmask();
        clearUsavedChanges();
        // A null or empty id list falls back to the server's row index or to the previous active
        // record.
        if (Lists.isNullOrEmpty(selectNext)) {
          if (!context.isRestoreSelectionById()) {
            selectByIndex(result.getRecordIndex());
          } else {
            restoreSelection();
          }
        } else {
          selectByIds(selectNext);
        }
        // The reload event fires right after selection is requested, which may still be loading.
        ensureHandlers().fireEvent(new RecordSetControlReloadEvent());
      }
    });
  }

  public void refreshRecord() {
    // A detail table marks its context dirty, which makes the following reload reselect the
    // previous rows instead of the server's index; a section detail refreshes its own active
    // record, other details ask the master to refresh, and without a master handler it only logs.
    if (context.isDetailization()) {
      if (context.getMasterHandler() != null) {
        context.setDirty(true);
        if (context.isSectionDetalization()) {
          refreshRecord(getSelectedItem());
        } else {
          context.getMasterHandler().callMasterRecordRefresh();
        }
      } else {
        GWT.log("Не задан MasterRecordRefresher для детализации: " + context.getTableMetadata().toString());
      }
    } else {
      // A main table refreshes its active record, or reloads everything when none is active.
      refreshRecord(getSelectedItem());
    }
  }

  /**
   * Reloads the given record from the server; reloads the whole set if the record is {@code null}.
   *
   * @param record record to be refreshed
   */
  public void refreshRecord(Record record) {
    refreshRecord(record, null);
  }

  public void refreshRecord(Record record, AsyncCallback<RecordSetWrapper> callback) {
    // A null record falls back to a full reload, which receives the callback instead.
    if (record == null) {
      reload();
      return;
    }
    view.mask(MESSAGES.loadingData());
    // The record is asked for by loader id together with its row index.
    TableRpc.Async.sendCommandReturnRecordSetWrapper(requestBuilder.creareRefreshRecordRequest(stimateLoader.getRecordId(record), record.getIndex()),
        new ClientAsyncCallback<RecordSetWrapper>(view.asWidget()) {
          @Override
          protected void failure(Throwable caught) {
            super.failure(caught);
            // Drops any pending selection and reselects the modified record; when there is none,
            // select clears the selection.
            nextSelect = null;
            select(Collections.singletonList(context.getModifiedRecord()));
            if (callback != null) {
              callback.onFailure(caught);
            }
          }

          @Override
          protected void success(RecordSetWrapper result) {
            handleUpdatesPending(result.isUpdatesPending());
            stimateLoader.init(result.getRecordCount());
            // Success ignores nextSelect; restoreSelection reselects the active record by id or by
            // index.
            nextSelect = null;
            clearUsavedChanges();
            restoreSelection();
            if (callback != null) {
              callback.onSuccess(result);
            }
          }
        });
  }

  /**
   * Does nothing when nothing is modified. A new record makes the table refresh from the server
   * and then selects the row at the new record's index unless a selection is pending; an existing
   * record only drops its changes locally and reselects.
   */
  public void rejectChanges() {
    Record modifiedRecord = context.getModifiedRecord();
    if (modifiedRecord != null) {
      if (modifiedRecord.isNewRecord()) {
        view.mask(MESSAGES.loadingData());
        TableRpc.Async.sendCommandReturnRecordSetWrapper(requestBuilder.createRefreshRequest(), new ClientAsyncCallback<RecordSetWrapper>() {
          @Override
          protected void success(RecordSetWrapper result) {
            stimateLoader.init(result.getRecordCount());
            // The index is read from the record object, which clearUsavedChanges leaves untouched.
            int index = modifiedRecord.getIndex();
            clearUsavedChanges();
            checkNextSelect(() -> selectByIndex(index));
          }
        });
      } else {
        clearUsavedChanges();
        checkNextSelect(this::restoreSelection);
      }
      // Focus moves back to the view before any refresh response arrives.
      view.focus();
    }
  }

  public void reload() {
    reload(null);
  }

  public void reload(AsyncCallback<RecordSetWrapper> callback) {
    view.mask(MESSAGES.loadingData());
    // The active record goes into the refresh request along with the command.
    TableRpc.Async.sendCommandReturnRecordSetWrapper(requestBuilder.createRefreshRequestWithSelected(context.getActiveRecord()),
        new ClientAsyncCallback<RecordSetWrapper>() {
          @Override
          protected void success(RecordSetWrapper result) {
            // Only a detail table that is not dirty applies metadata changes and insert
            // permission.
            if (context.isDetailization() && !context.isDirty()) {
              applyColumnMetadataChanges(result.getColumnMetadataChanges());
              context.setCanCreateRecords(!result.isDisableInsert());
            }
            if (!context.isDetailization()) {
              handleUpdatesPending(result.isUpdatesPending());
            }
            stimateLoader.init(result.getRecordCount());
            view.unmask();
            clearUsavedChanges();
            // A dirty context, set by refreshRecord in a detail table, is cleared here and
            // reselects the pending nextSelect or the previous active record; otherwise the
            // pending selection is dropped, the server's index is selected and a reload event
            // fires.
            if (context.isDirty()) {
              context.setDirty(false);
              checkNextSelect(RecordSetControl.this::restoreSelection);
            } else {
              nextSelect = null;
              selectByIndex(result.getRecordIndex());
              ensureHandlers().fireEvent(new RecordSetControlReloadEvent());
            }
            if (callback != null) {
              callback.onSuccess(result);
            }
          }

          @Override
          protected void failure(Throwable caught) {
            // Failure unmasks first, then tells the callback, then lets the base class report the
            // error.
            view.unmask();
            if (callback != null) {
              callback.onFailure(caught);
            }
            super.failure(caught);
          }
        });
  }

  public void saveRecord() {
    // Uses saveRecordCallback; with nothing modified no request is sent and only the view is
    // refocused.
    saveRecordInternal(null);
  }

  public void saveRecordWithCallback(AsyncCallback<Void> saveCallback) {
    saveRecordInternal(null, saveCallback);
  }

  /**
   * A null id selects the first row. Before the loader is initialized the call is retried once it
   * is; the loaded record goes through selectCallback.
   */
  public void selectById(String recordId) {
    if (recordId == null) {
      selectByIndex(0);
      return;
    }

    if (stimateLoader.initialized()) {
      stimateLoader.getRecord(recordId, selectCallback);
    } else {
      whenStimateLoaderInitialized(() -> selectById(recordId));
    }
  }

  /**
   * Null or empty selects the first row, one id goes to selectById, and several ids are fetched in
   * one loader call; a failed fetch falls back to the first row.
   */
  public void selectByIds(String[] recordIds) {
    if (recordIds == null || recordIds.length <= 0) {
      selectByIndex(0);
      return;
    }
    if (recordIds.length == 1) {
      selectById(recordIds[0]);
    } else {
      if (stimateLoader.initialized()) {
        stimateLoader.getRecordsByIds(java.util.Arrays.asList(recordIds), new BaseAsyncCallback<List<Record>>() {
          @Override
          protected void failure(Throwable caught) {
            super.failure(caught);
            selectByIndex(0);
          }

          @Override
          protected void success(List<Record> result) {
            select(result);
          }
        });
      } else {
        whenStimateLoaderInitialized(() -> selectByIds(recordIds));
      }
    }
  }

  /**
   * Fetches the whole span between the smallest and largest index and keeps only the requested
   * rows: for {2, 5, 9} it loads 8 rows from index 2 and selects rows 2, 5 and 9.
   */
  public void selectByIndexes(Set<Integer> indexes) {
    if (indexes == null || indexes.size() <= 0) {
      selectByIndex(0);
      return;
    }
    if (indexes.size() == 1) {
      selectByIndex(indexes.iterator().next());
    } else {
      if (stimateLoader.initialized()) {
        Integer max = Collections.max(indexes);
        Integer min = Collections.min(indexes);
        stimateLoader.getRecords(min, max - min + 1, new BaseAsyncCallback<List<Record>>() {
          @Override
          protected void failure(Throwable caught) {
            super.failure(caught);
            selectByIndex(0);
          }

          @Override
          protected void success(List<Record> result) {
            List<Record> records = new ArrayList<>();
            for (Record r : result) {
              if (indexes.contains(r.getIndex())) {
                records.add(r);
              }
            }
            select(records);
          }
        });
      } else {
        whenStimateLoaderInitialized(() -> selectByIndexes(indexes));
      }
    }
  }

  public void selectFirst() {
    if (stimateLoader.totalSize() > 0) {
      selectByIndex(0);
    }
  }

  public void selectLast() {
    if (stimateLoader.totalSize() > 0) {
      selectByIndex(stimateLoader.totalSize() - 1);
    }
  }

  public void selectNext() {
    Record record = getSelectedItem();
    if (record != null) {
      // No bounds check here: selectByIndex turns an index past the end into the last row.
      selectByIndex(record.getIndex() + 1);
    }
  }

  public void selectPrev() {
    Record record = getSelectedItem();
    if (record != null) {
      // A new record carries its sibling's index, so moving back from it selects that sibling;
      // from saved row 0 the index -1 is out of range and selectByIndex selects the last row.
      selectByIndex(record.isNewRecord() ? record.getIndex() : record.getIndex() - 1);
    }
  }

  public void setCanCreateRecords(boolean canCreateRecords) {
    context.setCanCreateRecords(canCreateRecords);
  }

  @Override
  public void setEditable(boolean editable) {
    // Skips when the value is unchanged; the view is told only when set, and actions update in a
    // deferred command.
    if (context.isEditable() == editable) {
      return;
    }
    context.setEditable(editable);
    if (view != null) {
      view.updateEditable();
    }
    updateActions();
  }

  public void setView(RecordSetView2 recordSetView2) {
    // One shared handler moves from the old view to the new one, so events from a replaced view
    // stop reaching this control.
    if (view != null) {
      view.removeHandlers(ensureRecordSetViewHandler());
    }
    RecordSetView2 oldView = view;
    view = recordSetView2;
    view.addHandlers(ensureRecordSetViewHandler());
    ActionsList actions = context.getActions();
    if (actions != null) {
      // Keyboard shortcuts of the actions list now target the new view.
      context.getActions().setKeyboardEventsTargets(new Widget[]{view.asWidget()});
    }
    view.refresh();
    // Listeners get both views; the old one is null on the first call.
    fireEvent(new RecordSetControlViewChangedEvent(oldView, view));
  }

  public void trySelect(String recordId) {
    // Looks up one record by id with a refresh and a get-records request; no match leaves the
    // selection as is, and a match is selected through selectCallback without waiting for the
    // loader.
    TableRpc.Async.getRecordsById(requestBuilder.createRefreshRequest(), requestBuilder.createGetRecordsRequest(), new String[]{recordId}, null,
        new BaseAsyncCallback<RecordSetWrapper>() {
          @Override
          protected void success(RecordSetWrapper result) {
            if (result.getRecordSet() == null || Lists.isNullOrEmpty(result.getRecordSet().getRecords())) {
              return;
            }
            selectCallback.onSuccess(result.getRecordSet().getRecords()[0]);
          }
        });
  }

  public void setDoNotChangeSelectionAfterNextSave(boolean doNotChangeSelection) {
    // Read only by saveRecordCallback, so saves given a delegate callback ignore it.
    doNotChangeSelectionAfterNextSave = doNotChangeSelection;
  }

  public void rebuild() {
    if (view != null) {
      view.rebuild();
    }
  }

  public void setCreateNewRecordOnDownArrowKeyEnabled(boolean createNewRecordOnDownArrowKeyEnabled) {
    this.createNewRecordOnDownArrowKeyEnabled = createNewRecordOnDownArrowKeyEnabled;
  }

  /**
   * Builds the requests by which the loader reads the records.
   */
  RpcRequestBuilder getDataLoader() {
    return requestBuilder;
  }

  public Consumer<RecordSetWrapper> getTuner() {
    return tuner;
  }

  public void setTuner(Consumer<RecordSetWrapper> tuner) {
    this.tuner = tuner;
  }

  public RecordSetContext<?> getContext() {
    return context;
  }

  public boolean isCopyRecordsEnabled() {
    return clipboardSupport.isCopyRecordsEnabled();
  }

  public void setCopyRecordsEnabled(boolean copyRecordsEnabled) {
    clipboardSupport.setCopyRecordsEnabled(copyRecordsEnabled);
  }

  public boolean isPasteRecordsEnabled() {
    return clipboardSupport.isPasteRecordsEnabled();
  }

  public void setPasteRecordsEnabled(boolean pasteRecordsEnabled) {
    clipboardSupport.setPasteRecordsEnabled(pasteRecordsEnabled);
  }

  /**
   * Children are committed and forgotten before this control's own state is checked, so they are
   * committed even when this control then throws. The callback receives null on success.
   */
  public void commitPendings(AsyncCallback<Void> callback) {
    updatesPengingAwareChilds.forEach(UpdatesPengingsAware::commitPendings);
    updatesPengingAwareChilds.clear();
    if (updatesPending) {
      RpcRequest rpcRequest = requestBuilder.createCommitUpdatesRequest();
      StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.sendCommandAsync(rpcRequest,
          new StimateAsyncResponseCallback<Void>() {
            @Override
            protected void success(StimateAsyncResponse<Void> asyncResult) {
              callback.onSuccess(null);
            }

            @Override
            protected void failure(Throwable caught) {
              callback.onFailure(caught);
            }
          }));
    } else {
      // Calling this without pending updates is an error; isUpdatesPending tells whether a call is
      // allowed.
      throw new IllegalStateException("Has no updatesPending");
    }
  }

  public void cancelPendings(AsyncCallback<Void> callback) {
    // Mirrors commitPendings: children cancel first, then this control's own pending updates are
    // cancelled on the server.
    updatesPengingAwareChilds.forEach(UpdatesPengingsAware::cancelPendings);
    updatesPengingAwareChilds.clear();
    if (updatesPending) {
      RpcRequest rpcRequest = requestBuilder.createCancelUpdatesRequest();
      StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.sendCommandAsync(rpcRequest,
          new StimateAsyncResponseCallback<Void>() {
            @Override
            protected void success(StimateAsyncResponse<Void> asyncResult) {
              callback.onSuccess(null);
            }

            @Override
            protected void failure(Throwable caught) {
              callback.onFailure(caught);
            }
          }));
    } else {
      throw new IllegalStateException("Has no updatesPending");
    }
  }

  @Override
  public void commitPendings() {
    // After a commit the whole table is refreshed and rows are reselected by the server's index or
    // the previous active record.
    commitPendings(new ClientAsyncCallback<Void>() {

      @Override
      protected void success(Void result) {
        refresh(null);
      }
    });
  }

  @Override
  public void cancelPendings() {
    // After cancelling, only the active record is refreshed when there is one, otherwise the whole
    // table.
    cancelPendings(new ClientAsyncCallback<Void>() {

      @Override
      protected void success(Void result) {
        if (getSelectedItem() != null) {
          refreshRecord();
        } else {
          refresh(null);
        }
      }
    });
  }

  public void addActionsSupport(BaseActionsSupport actionsSupport) {
    // With a grid view already set the support is bound now; otherwise a view-changed listener
    // binds it to each later grid view that differs from the one it holds.
    if (getView() != null && view instanceof GridRecordSetView2) {
      actionsSupport.setView((GridRecordSetView2) view);
      actionsSupport.setup();
    } else {
      addRecordSetControlViewChangedEventHandler(e -> {
        RecordSetView2 view = e.getNewView();
        if (view instanceof GridRecordSetView2 && !view.equals(actionsSupport.getView())) {
          actionsSupport.setView((GridRecordSetView2) view);
          actionsSupport.setup();
        }
      });
    }
  }


  /**
   * Registering a child forces updatesPending true, which in auto-commit mode commits at once.
   */
  public void addUpdatesPendingAwareChild(UpdatesPengingsAware updatesPengingAware) {
    this.updatesPengingAwareChilds.add(updatesPengingAware);
    handleUpdatesPending(true);
  }

  protected void applyColumnMetadataChanges(ColumnMetadataChange[] columnMetadataChanges) {
    // Null means nothing changed; the view is rebuilt only when the utility reports a change.
    if (columnMetadataChanges != null) {
      boolean wasChanged = ColumnMetadataUtils.applyColumnMetadataChanges(
          context.getTableMetadata().getGrid().getColumns(), columnMetadataChanges
      );
      if (wasChanged && view != null) {
        view.rebuild();
      }
    }
  }

  protected List<RpcRequest> createFirstInitRequests(String recordId) {
    List<RpcRequest> requests = new ArrayList<>();
    // Order matters: an empty filter and the current grouping are applied before the refresh, so
    // the refresh response reflects them.
    if (context.isFilterable()) {
      requests.add(requestBuilder.createApplyFilterRequest(new HashMap<>()));
    }
    if (context.isGroupable()) {
      requests.add(requestBuilder.createGroupRequest(getGroupParameters(), null));
    }
    RpcRequest refreshRequest = requestBuilder.createRefreshRequest();
    if (recordId != null) {
      refreshRequest.getCommand().addContent("Key", "^" + recordId);
    }
    requests.add(refreshRequest);
    return requests;
  }

  /**
   * Builds the adapter the view calls; most events go to protected methods of the same purpose
   * here, so overriding those methods changes the handling.
   */
  protected RecordSetView2.RecordSetViewHandler createHandler() {
    return new RecordSetControlHandler() {
      @Override
      public void checkText(Record model, String fieldname, RecordValue newValue, AsyncCallback<String> callback) {
        // Asks the server to check typed text for a field; the answer is read from the response's
        // text attribute.
        StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("text", requestBuilder.createCheckFieldTextRequest(model, fieldname, newValue.getId(), newValue.getText()), callback);
      }

      @Override
      public void load(String fieldName, AsyncCallback<RecordValue[]> asyncCallback) {
        // Loads a column filter's value list from the response's Values attribute.
        StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(requestBuilder.createGetFilterValuesRequest(fieldName), "Values", asyncCallback);
      }

      @Override
      public void onBeforeSelection(BeforeSelectionEvent<Record> event) {
        RecordSetControl.this.onBeforeSelection(event);
      }

      @Override
      public void onBeforeStartEditRecordEvent(BeforeStartEditRecordEvent event) {
        RecordSetControl.this.onBeforeStartEditRecord(event);
      }

      @Override
      public void onBeforeStateValueChangedEvent(BeforeStateValueChangedEvent event) {
        RecordSetControl.this.onBeforeStateValueChangedEvent(event);
      }

      @Override
      public void onCollapse(CollapseItemEvent<Record> event) {
        RecordSetControl.this.onCollapse(event);
      }

      @Override
      public void onColumFiltersChangedEvent(ColumnFiltersChangedEvent event) {
        RecordSetControl.this.onColumFiltersChangedEvent(event);
      }

      @Override
      public void onCompleteEdit(CompleteEditEvent event) {
        RecordSetControl.this.onCompleteEdit(event);
      }

      @Override
      public void onDownArrowKeydownInGridOnLastRowEvent(DownArrowKeydownInGridOnLastRowEvent event) {
        RecordSetControl.this.onDownArrowKeydownInGridOnLastRowEvent();
      }

      @Override
      public void onExpand(ExpandItemEvent<Record> event) {
        RecordSetControl.this.onExpand(event);
      }

      @Override
      public void onFastSearchEvent(FastSearchEvent e) {
        // The event's column config has to be a StimateColumnConfig; its metadata names the
        // searched column.
        RecordSetControl.this.onFastSearh(((StimateColumnConfig) e.getColumnConfig()).getMetadata(), e.getText(), e.isTextChanged());
      }

      @Override
      public void onFieldCompletedEditEvent(FieldCompletedEditEvent event) {
        RecordSetControl.this.onFieldCompletedEditEvent(event);
      }

      @Override
      public void onGroupingColumnEvent(GroupingColumnEvent event) {
        RecordSetControl.this.onGroupingColumnEvent(event);
      }

      @Override
      public boolean onMarkerClick(ColumnMetadata metadata) {
        // The context toggles the column's mark, and the returned flag goes back to the view.
        return context.changeMark(metadata);
      }

      @Override
      public void onRecordChange(StoreRecordChangeEvent<Record> event) {
        RecordSetControl.this.onRecordChange(event);
      }

      @Override
      public void onSelectionChanged(SelectionChangedEvent<Record> event) {
        RecordSetControl.this.onSelectionChanged(event);
      }

      @Override
      public void onSortChangedEvent(SortChangedEvent event) {
        RecordSetControl.this.onSortChangedEvent(event);
      }

      @Override
      public void onStateValueChangedEvent(StateValueChangedEvent event) {
        RecordSetControl.this.onStateValueChangedEvent(event);
      }

      @Override
      public void onUpdateStatusBarEvent(UpdateStatusBarEvent event) {
        RecordSetControl.this.onUpdateStatusBarEvent(event);
      }

      @Override
      public void showRowGroupingSettingsDialog() {
        RowGroupingSettingsDialog dialog = new RowGroupingSettingsDialog(context.getGroupRowConfigs(),
            context.getTableMetadata().getGrid().getColumns());
        dialog.show();
        // Only OK with changes replaces the context's group list in place and sends the new
        // grouping; cancelling or an unchanged dialog leaves it alone.
        dialog.addDialogHideHandler(dhe -> {
          if (dhe.getHideButton() == Dialog.PredefinedButton.OK && dialog.isHasChanges()) {
            context.getGroupRowConfigs().clear();
            context.getGroupRowConfigs().addAll(dialog.getNewGroupRowConfigs());
            commitRowGroupingSettings();
          }
        });
      }

      @Override
      public void onGridPasteEvent(GridPasteEvent event) {
        // With pasting enabled and no cell editor open, non-empty plain clipboard text is pasted
        // as records; with pasting disabled a hint is shown and focus returns to the view.
        if (isPasteRecordsEnabled()) {
          if (getView().isEditing()) {
            // не обрабатываем ввод при редактировании, т.е. стандартное поведение
            return;
          }
          String text = event.getNativeEvent().clipboardData.getData("text");
          if (Strings.isNullOrEmpty(text)) {
            return;
          }
          clipboardSupport.paste(text);
        } else {
          showHintAndRestoreViewFocus("Вставка записей запрещена");
        }
      }
    };
  }

  /**
   * Attribute names and data values are filled in one pass over the map, so their orders match:
   * {Name→a, Code→b} gives attributes [Name, Code] and data [a, b] in the map's iteration order.
   */
  protected RecordSet createRecordSet(Map<String, RecordValue> map) {
    RecordSet recordSet = new RecordSet();
    List<String> attributes = new ArrayList<>();
    List<RecordValue> data = new ArrayList<>();
    for (Map.Entry<String, RecordValue> e : map.entrySet()) {
      attributes.add(e.getKey());
      data.add(e.getValue());
    }
    recordSet.setAttributes(attributes.toArray(new String[0]));
    Record changedRecord = new Record();
    changedRecord.setData(data.toArray(new RecordValue[0]));
    recordSet.setRecords(new Record[]{changedRecord});
    return recordSet;
  }

  protected void deleteRecordsInternal(List<Record> records) {
    // Needs an active record: its index is taken before deletion and reused afterwards.
    final int index = context.getActiveRecord().getIndex();
    RpcRequest[] requests = requestBuilder.createDeleteRequest(records);
    TableRpc.Async.sendCommandsReturnRecordSetWrapper(requests, new ClientAsyncCallback<RecordSetWrapper>() {
      @Override
      protected void failure(Throwable caught) {
        super.failure(caught);
        // After a failed delete the table is refreshed, which also removes the mask.
        refresh(null);
      }

      @Override
      protected void success(RecordSetWrapper result) {
        int recordCount = result.getRecordCount();
        view.unmask();
        if (!context.isDetailization()) {
          handleUpdatesPending(result.isUpdatesPending());
          stimateLoader.init(recordCount);
          // The same position is reselected, moved up when the table shrank past it: deleting rows
          // 8 and 9 of 10 with row 8 active leaves 8 rows and selects index 7; with no rows left,
          // -1 reaches selectByIndex, which clears the selection for an empty loader.
          selectByIndex(index < recordCount ? index : recordCount - 1);
        } else {
          stimateLoader.init(recordCount);
          // A detail table stores the position as nextSelect and lets the master refresh apply it.
          nextSelect = new NextSelect(index < recordCount ? index : recordCount - 1);
          refreshRecord();
        }
      }
    });
  }

  protected HandlerManager ensureHandlers() {
    if (handlerManager == null) {
      handlerManager = new HandlerManager(this);
    }
    return handlerManager;
  }

  protected void expand(Record item, boolean expand) {
    final boolean isGroup = item.isGroup();
    // A group row is expanded or collapsed with one request; another row is toggled and the row
    // count is asked for in the same batch, so the response carries the new count.
    RpcRequest[] requests = isGroup
        ? new RpcRequest[]{requestBuilder.createExpandGroupRequest(item, expand)}
        : new RpcRequest[]{requestBuilder.createToggleRecordRequest(item), requestBuilder.createGetRecordCountRequest()};
    view.mask(MESSAGES.loadingData());
    TableRpc.Async.sendCommandsReturnRecordSetWrapper(requests, new ClientAsyncCallback<RecordSetWrapper>(view.asWidget()) {
      @Override
      protected void success(RecordSetWrapper result) {
        stimateLoader.init(result.getRecordCount());
        // A group selects the server's row index; otherwise the previous selection is restored.
        if (isGroup) {
          selectByIndex(result.getRecordIndex());
        } else {
          restoreSelection();
        }
      }
    });
  }

  protected void onBeforeSelection(BeforeSelectionEvent<Record> event) {
    Record modifiedRecord = context.getModifiedRecord();
    // While a different record has unsaved edits the selection is cancelled and kept in
    // nextSelect, by index for group rows or when not restoring by id, else by loader id. The save
    // is deferred so the cancelled event finishes first, and its callback applies nextSelect.
    // Selecting the modified record itself passes through.
    if (modifiedRecord != null && modifiedRecord != event.getItem()) {
      Record r = event.getItem();
      nextSelect = event.getItem().isGroup() || !context.isRestoreSelectionById()
          ? new NextSelect(r.getIndex())
          : new NextSelect(stimateLoader.getRecordId(r));
      event.cancel();
      Scheduler.get().scheduleDeferred(this::saveRecord);
    }
  }

  protected void onBeforeStartEditRecord(BeforeStartEditRecordEvent event) {
    ColumnMetadata columnMetadata = event.getColumnMetadata();
    Record mr = event.getModel();
    // Editing is refused first when the table or the cell is not editable.
    boolean canceled = cancelEdit(mr, columnMetadata);

    if (canceled == false) {
      // With unsaved edits and any server-side trigger flag on the column, editing is postponed:
      // the view keeps the column, the record is saved, and editing resumes after the refresh.
      if (hasModifiedOrNewRecord() && (columnMetadata.isOnEdit() || columnMetadata.isOnChange()
          || columnMetadata.isOnCloseUpList() || columnMetadata.isOnDropDown()
          || columnMetadata.isOnDropDownList() || columnMetadata.isOnList())) {
        canceled = true;
        view.startEditingAfterRefresh(columnMetadata);
        saveRecord();
      }
    }
    event.setCancelled(canceled);
  }

  protected void onBeforeStateValueChangedEvent(BeforeStateValueChangedEvent event) {
    // Blocks changing a state value when the table is read-only or the cell is locked.
    event.setCancelled(!context.isEditable() || RecordUtils.isLockedCell(event.getModel(), event.getMetadata()));
  }

  protected void onCollapse(CollapseItemEvent<Record> event) {
    expand(event.getItem(), false);
  }

  protected void onColumFiltersChangedEvent(ColumnFiltersChangedEvent event) {
    view.mask(MESSAGES.filtering());
    // The filter map is copied into a new HashMap for the request; success discards unsaved edits
    // and selects the server's row.
    TableRpc.Async.sendCommandReturnRecordSetWrapper(requestBuilder.createApplyFilterRequest(new HashMap<>(event.getFilters())), new ClientAsyncCallback<RecordSetWrapper>(view.asWidget()) {
      @Override
      protected void success(RecordSetWrapper result) {
        clearUsavedChanges();
        stimateLoader.init(result.getRecordCount());
        selectByIndex(result.getRecordIndex());
      }
    });
  }

  protected void onCompleteEdit(CompleteEditEvent event) {
    if (context.isAutoSave()) {
      // With auto-save, the save is deferred until the current event handling ends.
      Scheduler.get().scheduleDeferred(this::saveRecord);
    }
  }

  protected void onDownArrowKeydownInGridOnLastRowEvent() {
    if (!createNewRecordOnDownArrowKeyEnabled) {
      return;
    }
    // A record is created only when the actions list has an enabled action named create.
    Action createNewAction = context.getActions().get("create");
    if (createNewAction != null && createNewAction.isEnabled()) {
      createRecord();
    }
  }

  protected void onExpand(ExpandItemEvent<Record> event) {
    expand(event.getItem(), true);
  }

  protected void onFastSearh(ColumnMetadata columnMetadata, String text, boolean textChanged) {
    // Picks where the server starts: -1 for new text, no selection or an empty table; 0 when the
    // last search found nothing; else the row after the selected one, wrapping at the end. With 10
    // rows and row 9 selected, repeating the search gives 10, which wraps to 0.
    int index = -1;
    if (!textChanged && getSelectedItem() != null && stimateLoader.totalSize() > 0) {
      if (context.getLastSearchIndex() == -1) {
        index = 0;
      } else {
        index = getSelectedItem().getIndex() + 1;
        if (index == stimateLoader.totalSize()) {
          index = 0;
        }
      }
    }
    TableRpc.Async.sendCommandReturnRecordSetWrapperAsync(requestBuilder.createFastSearchRequest(columnMetadata.getFieldName(), text, index),
        new StimateAsyncResponseCallback<RecordSetWrapper>() {

          @Override
          public void failure(Throwable caught) {
            super.failure(caught);
            context.setLastSearchIndex(-1);
            view.focus();
          }

          @Override
          public void success(StimateAsyncResponse<RecordSetWrapper> result) {
            // A hit is stored as the last search index and becomes nextSelect; the row count is
            // fetched again before it is selected.
            context.setLastSearchIndex(result.getResult().getRecordIndex());
            if (result.getResult().getRecordIndex() != -1) {
              nextSelect = new NextSelect(result.getResult().getRecordIndex());
              TableRpc.Async.sendCommandsReturnRecordSetWrapper(new RpcRequest[]{requestBuilder.createGetRecordCountRequest()}, new BaseAsyncCallback<RecordSetWrapper>() {
                @Override
                protected void success(RecordSetWrapper result) {
                  stimateLoader.init(result.getRecordCount());
                  checkNextSelect(RecordSetControl.this::restoreSelection);
                  view.focus();
                }
              });

            } else {
              // A miss resets the search index, so the next repeat starts from row 0.
              context.setLastSearchIndex(-1);
              view.focus();
            }
          }
        });
  }

  protected void onFieldCompletedEditEvent(FieldCompletedEditEvent event) {
    if (event.getModel() != null) {
      // A requested save happens here only without auto-save, since auto-save tables save through
      // onCompleteEdit; a field that needs no save refreshes the record instead.
      if (event.isNeedSave()) {
        if (!context.isAutoSave()) {
          saveRecord();
        }
      } else {
        refreshRecord();
      }
    }
  }

  protected void onGroupingColumnEvent(GroupingColumnEvent event) {
    // Grouping on a column toggles it: a config holding the same metadata object is removed,
    // otherwise a new one is appended as the last group level; regrouping is sent either way.
    GroupRowConfig grc = findGroupRowConfig(((StimateColumnConfig) event.getGroupableColumn()).getMetadata());
    if (grc != null) {
      // column was found, we need to remove it
      context.getGroupRowConfigs().remove(grc);
    } else {
      context.getGroupRowConfigs().add(new GroupRowConfig(((StimateColumnConfig) event.getGroupableColumn()).getMetadata()));
    }
    commitRowGroupingSettings();
  }

  protected void onRecordChange(StoreRecordChangeEvent<Record> event) {
    Store<Record>.Record storeRecord = event.getRecord();
    // No store changes means the record was reverted, so the edit state clears; otherwise the
    // record becomes the modified one and each change is stored by its tag, replacing an earlier
    // change with the same tag.
    if (storeRecord.getChanges().isEmpty()) {
      clearUsavedChanges();
    } else {
      context.setModifiedRecord(storeRecord.getModel());
      for (Store.Change<Record, ?> ch : storeRecord.getChanges()) {
        context.getChanges().put((String) ch.getChangeTag(), (Store.PropertyChange<Record, RecordValue>) ch);
      }
    }
    updateActions();
  }

  protected void onSelectionChanged(SelectionChangedEvent<Record> event) {
    // Active and selected records are read from the view rather than the event, then the event is
    // passed on to outside selection listeners.
    Record selectedItem = view.getSelectedItem();
    context.setActiveRecord(selectedItem);
    context.setSelectedRecords(view.getSelectedItems());
    selectionModel.fireEvent(event);
    updateActions();
  }

  protected void onSortChangedEvent(SortChangedEvent event) {
    // sortSupport decides the new sort configs and calls doSort of the inner class.
    sortSupport.onSortChangedEvent(event);
  }

  protected void onStateValueChangedEvent(StateValueChangedEvent event) {
    ColumnMetadata metadata = (ColumnMetadata) event.getMetadata();
    // Saves at once, under the column's check field when it has one, else its field name; the new
    // state is converted to a record value first.
    addChangeAndSave(
        event.getModel(),
        Strings.isNullOrEmpty(metadata.getCheckField()) ? metadata.getFieldName() : metadata.getCheckField(),
        RecordValueToStateConverter.getInstance().convertFieldValue(event.getNewState())
    );
  }

  protected void onUpdateStatusBarEvent(UpdateStatusBarEvent event) {
    Record selected = getSelectedItem();
    // Info is filled only for exactly one selected record: a group row shows its record title,
    // other rows show title and then update and creation time with user when present, times
    // reformatted from server to client format. Otherwise info is null; the event is then fired on
    // to this control's listeners.
    if (selected != null && getSelectedItems().size() == 1) {
      StringBuilder sb = new StringBuilder();
      if (selected.isGroup()) {
        sb.append(selected.getRecordTitle());
      } else {
        if (!Strings.isNullOrEmpty(selected.getTitle())) {
          sb.append(selected.getTitle());
        }
        String updateTime = selected.getText("UpdateTime");
        if (!Strings.isNullOrEmpty(updateTime)) {
          sb.append(", ").append("изменён ")
              .append(FormatUtils.reformat(StimateFormats.DATE_TIME_TEXT_FORMAT, ClientFormats.DATE_TIME_TEXT_FORMAT, updateTime));
          sb.append(" (").append(selected.getText("UpdateUser")).append(")");
        }
        String createTime = selected.getText("CreateTime");
        if (!Strings.isNullOrEmpty(createTime)) {
          sb.append(", ").append("создан ")
              .append(FormatUtils.reformat(StimateFormats.DATE_TIME_TEXT_FORMAT, ClientFormats.DATE_TIME_TEXT_FORMAT, createTime));
          sb.append(" (").append(selected.getText("CreateUser")).append(")");
        }
      }
      event.getInfo().put("info", sb.toString());
    } else {
      event.getInfo().put("info", null);
    }
    ensureHandlers().fireEvent(event);
  }

  /**
   * Restores selection after updating the UI.
   */
  public void restoreSelection() {
    Record activeRecord = context.getActiveRecord();
    // With no active record the first row is selected; otherwise the active record by loader id or
    // by index, and a null loader id makes selectById select row 0.
    if (activeRecord != null) {
      if (context.isRestoreSelectionById()) {
        selectById(stimateLoader.getRecordId(activeRecord));
      } else {
        selectByIndex(activeRecord.getIndex());
      }
    } else {
      selectByIndex(0);
    }
  }

  protected void handleUpdatesPending(boolean updatesPending) {
    // The stored flag stays true while children are registered even if the server reports none;
    // the branches below test the server's value, so registered children alone trigger neither
    // branch.
    this.updatesPending = updatesPending || !updatesPengingAwareChilds.isEmpty();
    // Without auto-commit only the actions update and a section detail reports itself to its
    // master; with auto-commit a server report commits at once.
    if (!context.isAutoCommit()) {
      context.updateActions();
      if (context.isSectionDetalization() && updatesPending) {
        context.getMasterHandler().handleUpdatesPendingAware(this);
      }
    } else if (updatesPending) {
      commitPendings();
    }
  }

  void showHintAndRestoreViewFocus(String hintText) {
    showHint(hintText);
    focusView();
  }

  void focusView() {
    // Deferred so focus moves after the current event handling ends.
    Scheduler.get().scheduleDeferred(getView()::focus);
  }

  private void addChange(String changeTag, RecordValue value) {
    // Replaces any earlier unsaved value for the same tag; the value provider gets the tag for
    // both of its arguments.
    context.getChanges().put(changeTag, new Store.PropertyChange<>(new RecordValueValueProvider(changeTag, changeTag), value));
  }

  private boolean cancelEdit(Record model, ColumnMetadata columnMetadata) {
    // True means refuse: a read-only table always refuses; otherwise the context's cell checker
    // decides when set, else RecordUtils.canEdit on the whole record.
    return !context.isEditable()
        || (context.getEditCellChecker() != null
        ? !context.getEditCellChecker().isEditable(model, columnMetadata)
        : !RecordUtils.canEdit(model));
  }

  private void checkModifiedRecord(Record modifiedModel) {
    // The change map survives only when both records map to the same loader id; Objects.equals
    // makes two null ids count as the same record.
    if (context.getModifiedRecord() == null
        || !Objects.equals(
        stimateLoader.getRecordId(context.getModifiedRecord()),
        stimateLoader.getRecordId(modifiedModel))) {
      context.setModifiedRecord(modifiedModel);
      context.getChanges().clear();
    }
  }

  /**
   * Applies nextSelect once, by ids or by indexes, and then resets it; with nothing pending the
   * alternative runs instead.
   */
  private void checkNextSelect(Runnable alternative) {
    if (nextSelect != null) {
      if (nextSelect.isId()) {
        selectByIds(nextSelect.getIds());
      } else {
        selectByIndexes(new HashSet<Integer>(Arrays.asList(nextSelect.getIndexes())));
      }
      nextSelect = null;
    } else {
      alternative.run();
    }
  }

  protected void clearUsavedChanges() {
    // Forgets the modified record and its changes in the context only; the record object itself
    // keeps any values already written to it.
    context.setModifiedRecord(null);
    context.getChanges().clear();
  }

  private void commitRowGroupingSettings() {
    // Every group level goes out with the active record; success discards edits, reselects and
    // fires a group-changed event.
    RpcRequest request = requestBuilder.createGroupRequest(getGroupParameters(), context.getActiveRecord());
    view.mask(MESSAGES.grouping());
    TableRpc.Async.sendCommandReturnRecordSetWrapper(request, new ClientAsyncCallback<RecordSetWrapper>(view.asWidget()) {
      @Override
      protected void success(RecordSetWrapper result) {
        clearUsavedChanges();
        stimateLoader.init(result.getRecordCount());
        restoreSelection();
        ensureHandlers().fireEvent(new RecordSetControlGroupChangedEvent());
      }
    });
  }

  private StimateBufferedLoader createStimateBufferedLoader(Function<Record, String> recordIdProvider) {
    // Loads pages and records by id through this control's request builder.
    return new RecordSetControlLoader(this, recordIdProvider);
  }

  private RecordSetView2.RecordSetViewHandler ensureRecordSetViewHandler() {
    if (handler == null) {
      handler = createHandler();
    }
    return handler;
  }

  /**
   * Drops null entries and returns null instead of an empty list, so [null] and [] both mean no
   * selection.
   */
  private List<Record> filterList(List<Record> result) {
    if (Lists.isNullOrEmpty(result)) {
      return null;
    }
    ArrayList<Record> list = new ArrayList<>();
    for (Record r : result) {
      if (r != null) {
        list.add(r);
      }
    }
    return list.isEmpty() ? null : list;
  }

  private GroupRowConfig findGroupRowConfig(ColumnMetadata columnMetadata) {
    for (GroupRowConfig grc : context.getGroupRowConfigs()) {
      // Matches by object identity, so the metadata has to be the very instance stored in the
      // config.
      if (grc.getColumnMetadata() == columnMetadata) {
        return grc;
      }
    }
    return null;
  }

  private NextSelect getCurrentSelectionAsNextSelect() {
    // Prefers the ids of all selected records, then the active record's loader id; null when
    // nothing is selected.
    if (!Lists.isNullOrEmpty(context.getSelectedRecords())) {
      return new NextSelect(RecordUtils.getIds(context.getSelectedRecords()).toArray(new String[]{}));
    }
    if (context.getActiveRecord() != null) {
      return new NextSelect(stimateLoader.getRecordId(context.getActiveRecord()));
    }
    return null;
  }

  private List<String> getGroupParameters() {
    List<String> groupsConfigs = new ArrayList<>();
    // Group levels keep the context's order in the request.
    for (GroupRowConfig grc : context.getGroupRowConfigs()) {
      groupsConfigs.add(grc.asRequestString());
    }
    return groupsConfigs;
  }

  private List<String> getSortParameters(List<SortInfoBean> sortInfoBeans) {
    List<String> sortCfgs = new ArrayList<>();
    // Built from the context's sort configs; a descending field gets a leading minus, so Name
    // ascending then Date descending gives [Name, -Date].
    for (SortInfoBean sib : context.getSortConfigs()) {
      sortCfgs.add((sib.getSortDir() == SortDir.DESC ? "-" : "") + sib.getSortField());
    }
    return sortCfgs;
  }

  private void saveNewRecord(final AsyncCallback<Void> delegateCallback, final AsyncCallback<Void> saveCallback) {
    Map<String, RecordValue> changes = new HashMap<>();

    context.getChanges();
    // Changed values come first, keyed by the column's field name when the tag is a column id,
    // else by the raw tag.
    for (Store.Change<Record, ?> change : context.getChanges().values()) {
      ColumnMetadata columnMetadata
          = ColumnMetadataUtils.getColumnMetadataById(context.getTableMetadata().getGrid().getColumns(), (String) change.getChangeTag());
      changes.put(
          columnMetadata != null ? columnMetadata.getFieldName() : (String) change.getChangeTag(),
          (RecordValue) change.getValue()
      );
    }

    Record modifiedRecord = context.getModifiedRecord();
    // Every other table field is then sent with the record's current value, so a new row reaches
    // the server complete; ID is left out unless the context asks for it.
    for (String attribute : context.getTableMetadata().getFields()) {

      if (changes.containsKey(attribute) || (!context.isAddIdToSaveRequest() && attribute.equals("ID"))) {
        continue;
      }

      final RecordValueProperties property = modifiedRecord.getProperty(attribute);
      int state = property.getState();

      // values in state 4 are not sent
      if (state == 4) {
        continue;
      }

      changes.put(attribute, modifiedRecord.get(attribute));
    }

    final RpcRequest request = requestBuilder.createSaveRecordRequest(createRecordSet(changes), modifiedRecord);
    // The NewRecord flag on the command marks this save as an insert.
    request.getCommand().addContent("NewRecord", 1);
    sendSaveRequest(delegateCallback, saveCallback, request);
  }

  private void saveRecordInternal(final AsyncCallback<Void> delegateCallback) {
    saveRecordInternal(delegateCallback, null);
  }

  void saveRecordInternal(final AsyncCallback<Void> delegateCallback, final AsyncCallback<Void> saveCallback) {
    Record modifiedRecord = context.getModifiedRecord();

    // New records go through saveNewRecord and return before the focus call at the end.
    if (modifiedRecord != null && modifiedRecord.isNewRecord()) {
      saveNewRecord(delegateCallback, saveCallback);
      return;
    }

    if (modifiedRecord != null) {
      // An existing record sends only its change map, keyed by field name when the tag matches a
      // column id, else by the raw tag.
      Map<String, RecordValue> changes = new HashMap<>();
      for (Store.Change<Record, RecordValue> change : context.getChanges().values()) {
        ColumnMetadata columnMetadata
            = ColumnMetadataUtils.getColumnMetadataById(context.getTableMetadata().getGrid().getColumns(), (String) change.getChangeTag());
        changes.put(
            columnMetadata != null ? columnMetadata.getFieldName() : (String) change.getChangeTag(),
            change.getValue()
        );
      }
      RpcRequest request = requestBuilder.createSaveRecordRequest(createRecordSet(changes), modifiedRecord);
      sendSaveRequest(delegateCallback, saveCallback, request);
    } else {
      // With nothing modified both callbacks succeed at once and no request is sent.
      if (delegateCallback != null) {
        delegateCallback.onSuccess(null);
      }
      if (saveCallback != null) {
        saveCallback.onSuccess(null);
      }
    }
    view.focus();
  }

  private void sendSaveRequest(final AsyncCallback<Void> delegateCallback,
                               final AsyncCallback<Void> saveCallback, RpcRequest request) {
    // The outcome handler is saveRecordCallback, or a delegate that only clears edit state; the
    // composite also reports to saveCallback and shows a saved hint on success, calling super
    // first so edit state is handled before saveCallback runs.
    final AsyncCallback<StimateAsyncResponse<RecordSetWrapper>> callback =
        new AsyncCallbackComposite<StimateAsyncResponse<RecordSetWrapper>>(
            delegateCallback == null ? saveRecordCallback : new DelegateStimateAsyncResponseCallback(delegateCallback)) {
          @Override
          public void onFailure(Throwable caught) {
            super.onFailure(caught);
            if (saveCallback != null) {
              saveCallback.onFailure(caught);
            }
          }

          @Override
          public void onSuccess(StimateAsyncResponse<RecordSetWrapper> result) {
            super.onSuccess(result);
            if (saveCallback != null) {
              saveCallback.onSuccess(null);
            }
            Application.hints()
                .title("Сохранено")
                .type(NotificationType.Success)
                .show();
          }
        };
    StimateAsyncCall.doCall(() ->
        TableRpc.Async.sendCommandReturnRecordSetWrapperAsync(request, callback));
  }

  private void select(List<Record> records) {
    List<Record> filtered = filterList(records);

    // The first new record in the list becomes the modified record, and the first record becomes
    // active.
    if (!Lists.isNullOrEmpty(filtered)) {
      for (Record r : filtered) {
        if (r.isNewRecord()) {
          context.setModifiedRecord(r);
          break;
        }
      }
      context.setSelectedRecords(filtered);
      context.setActiveRecord(filtered.get(0));
    } else {
      context.setSelectedRecords(Collections.<Record>emptyList());
      context.setActiveRecord(null);
    }

    // Listeners, actions and view are updated on every call, even when the selection did not
    // change.
    selectionModel.fireEvent(new SelectionChangedEvent<>(context.getSelectedRecords()));
    updateActions();
    updateView();
  }

  protected void selectByIndex(int recordIndex) {
    // Any index outside 0..totalSize-1 selects the last row, so for 5 rows both 7 and -1 give 4;
    // an empty table clears the selection, and an uninitialized loader defers the call.
    if (stimateLoader.initialized()) {
      if (stimateLoader.totalSize() > 0) {
        if (recordIndex >= 0 && stimateLoader.totalSize() > recordIndex) {
          stimateLoader.getRecord(recordIndex, selectCallback);
        } else {
          stimateLoader.getRecord(stimateLoader.totalSize() - 1, selectCallback);
        }
      } else {
        select(null);
      }
    } else {
      whenStimateLoaderInitialized(() -> selectByIndex(recordIndex));
    }
  }

  private void updateActions() {
    // Deferred so actions read the context after the current event handling ends.
    Scheduler.get().scheduleDeferred(() -> context.updateActions());
  }

  private void updateView() {
    // Skips a view that is missing or not ready; firstInit relies on this when it finishes before
    // setView.
    if (view != null && view.isReady()) {
      view.refresh();
    }
  }

  private void whenStimateLoaderInitialized(final Runnable onSuccess) {
    // Waits on a PromiseTimerConditional built from the loader's initialized check and a 60000
    // limit condition; done runs the action, and fail clears the selection through select(null).
    GQuery.when(new PromiseTimerConditional(
        () -> stimateLoader.initialized(),
        (time) -> time > 60000))
        .done(new com.google.gwt.query.client.Function() {
          public void f() {
            onSuccess.run();
          }
        })
        .fail(new com.google.gwt.query.client.Function() {
          public void f() {
            select(null);
          }
        });
  }

  private void showHint(String hintText) {
    // The hint hides itself after the given delay.
    Application.hints().title(hintText).autohideAfter(3000).show();
  }

  /**
   * Holds either indexes or ids; isId tells which, and the single-value constructors wrap their
   * value in a one-element array.
   */
  private static class NextSelect {
    private final Integer[] indexes;
    private final String[] ids;

    NextSelect(int index) {
      this(index, null);
    }

    NextSelect(Integer[] indexes) {
      this(indexes, null);
    }

    NextSelect(String id) {
      this(null, id);
    }

    NextSelect(String[] ids) {
      this(null, ids);
    }

    NextSelect(Integer index, String id) {
      this.indexes = index != null ? new Integer[]{index} : null;
      this.ids = id != null ? new String[]{id} : null;
    }

    protected NextSelect(Integer[] indexes, String[] ids) {
      this.indexes = indexes;
      this.ids = ids;
    }

    public String[] getIds() {
      return ids;
    }

    public Integer[] getIndexes() {
      return indexes;
    }

    public boolean isId() {
      return ids != null;
    }
  }

  /**
   * Used when a delegate callback is given: success marks the modified record as saved, clears
   * edit state and tells the delegate, without the reload and reselection that saveRecordCallback
   * performs.
   */
  private class DelegateStimateAsyncResponseCallback extends StimateAsyncResponseCallback<RecordSetWrapper> {
    private final AsyncCallback<Void> delegate;

    DelegateStimateAsyncResponseCallback(AsyncCallback<Void> delegate) {
      this.delegate = delegate;
    }

    @Override
    protected void failure(Throwable caught) {
      super.failure(caught);
      delegate.onFailure(caught);
    }

    @Override
    protected void success(StimateAsyncResponse<RecordSetWrapper> result) {
      context.getModifiedRecord().setNewRecord(false);
      RecordSetControl.this.clearUsavedChanges();
      delegate.onSuccess(null);
    }
  }

  /**
   * Connects GridViewSortSupport to the server: doSort sends the sort, re-initializes the loader,
   * discards edits, reselects and fires a sort-changed event.
   */
  private class RecordSetControlGridViewSortSupport extends GridViewSortSupport {

    RecordSetControlGridViewSortSupport(RecordSetContext<?> context) {
      super(context);
    }

    @Override
    protected void doSort(List<SortInfoBean> sortConfigs) {
      RpcRequest request = requestBuilder.createSortRequest(getSortParameters(sortConfigs));
      view.mask(MESSAGES.sorting());
      TableRpc.Async.sendCommandReturnRecordSetWrapper(request, new ClientAsyncCallback<RecordSetWrapper>(view.asWidget()) {
        @Override
        protected void success(RecordSetWrapper result) {
          clearUsavedChanges();
          stimateLoader.init(result.getRecordCount());
          restoreSelection();
          ensureHandlers().fireEvent(new RecordSetControlSortChangedEvent());
        }
      });
    }
  }

  /**
   * Joins every handler interface the view may call into one type, so createHandler can return a
   * single object serving all of them.
   */
  public interface RecordSetControlHandler extends RecordSetView2.RecordSetViewHandler,
      SortChangedEvent.SortChangedEventHandler, GroupingColumnEvent.GroupingColumnEventHandler,
      ColumnFiltersChangedEvent.ColumnFiltersChangedEventHandler,
      BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler,
      StateValueChangedEvent.StateValueChangedEventHandler,
      FieldCompletedEditEvent.FieldCompletedEditEventHandler,
      BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler,
      StoreRecordChangeEvent.StoreRecordChangeHandler<Record>, BeforeSelectionHandler<Record>,
      SelectionChangedEvent.SelectionChangedHandler<Record>, CollapseItemEvent.CollapseItemHandler<Record>,
      ExpandItemEvent.ExpandItemHandler<Record>, FastSearchEvent.FastSearchEventHandler,
      ColumnFilterComponent.ColumnFilterLoader, RowGroupingSettingsDialog.ExtendedRowGroupingSettingsDialogHandler,
      UpdateStatusBarEvent.UpdateStatusBarEventHandler,
      DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler,
      CompleteEditEvent.CompleteEditHandler, GridRecordSetView2.MarkerHandler, RecordSetFieldCell.TextChecker, GridPasteEvent.GridPasteEventHandler {
  }
}
