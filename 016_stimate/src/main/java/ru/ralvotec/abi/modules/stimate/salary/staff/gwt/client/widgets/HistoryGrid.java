/*
 * Edits the list of history dates for one parent object. load fetches the items, turns each into a
 * two-value Record (ID, Date) in the records list, and sorts them by index. An in-memory
 * StimateBufferedLoader then serves them to the grid. Edits are tracked in the RecordSetContext as
 * one modified record plus a changes map. With autosave on, finishing an edit runs
 * saveHistoryDate, and creating, saving, deleting and cancelling all end in a reload.
 * selectAfterLoad carries the id to select through that reload. Grid selection is copied into the
 * context and re-fired on a separate LogicSelectionModel that outside handlers subscribe to.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.HasSupportSelection;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.LogicSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.util.FormatUtils;

public class HistoryGrid extends Composite implements HasSupportSelection<Record> {

	/**
	 * Null records count as index 0. For indices 3 and 1 it returns 1, so index 1 sorts first;
	 * comparing rather than subtracting avoids overflow on extreme indices.
	 */
	public static final Comparator<Record> RECORD_INDEX_COMPARATOR = (o1, o2) -> {
		int o1i = (o1 == null ? 0 : o1.getIndex());
		int o2i = (o2 == null ? 0 : o2.getIndex());
		if (o1i > o2i)
			return 1;
		else if (o1i < o2i)
			return -1;
		return 0;
	};
	public final static java.lang.String HISTORY_FIELDNAME = "Date";

	private final static String MODULE = "amounts";

	/**
	 * Order matches the RecordValue arrays built in load and createHistoryDate: ID first, then
	 * Date.
	 */
	private final static String[] ATTRIBUTES = new String[]{"ID", HISTORY_FIELDNAME};

	/**
	 * Joins the four handler types so one object can be passed to gridView.addHandlers.
	 */
	private interface ViewHandler extends RecordSetView2.RecordSetViewHandler,
			SelectionChangedEvent.SelectionChangedHandler<Record>,
			StoreRecordChangeEvent.StoreRecordChangeHandler<Record>,
			CompleteEditEvent.CompleteEditHandler {
	}

	private static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;
	private final String objType;
	private final SimpleTableMetadata tableMetadata = createHistoryTableMetadata();
	private final StimateBufferedLoader bufferedLoader;
	private final GridRecordSetView2 gridView;
	private final RecordSetContext<SimpleTableMetadata> context;
	/**
	 * Not attached to the grid; it only re-fires selection events to handlers added through
	 * addSelectionChangedHandler.
	 */
	private final LogicSelectionModel selectionModel = new LogicSelectionModel();
	private String selectAfterLoad;
	private String parentId;
	/**
	 * Taken from the last successful load and sent with every save.
	 */
	private String renderingId;

	/**
	 * Backing list for the in-memory loader; cleared and refilled on each load.
	 */
	private final List<Record> records = new ArrayList<>(0);

	public HistoryGrid(String objType) {

		this.objType = objType;
		context = new RecordSetContext<>(tableMetadata);
		// Autosave makes onCompleteEdit schedule saveHistoryDate.
		context.setAutoSave(true);
		GridViewActionsSupport actionsSupport = new GridViewActionsSupport(context);
		actionsSupport.saveCommand(this::saveHistoryDate);
		actionsSupport.deleteCommand(this::deleteHistoryDate);
		actionsSupport.createCommand(this::createHistoryDate);
		actionsSupport.rejectChangesCommand(this::cancelHistoryDateChanges);
		// The field is assigned inline because it is final and the grid view needs the loader when
		// it is built.
		gridView = new GridRecordSetView2(bufferedLoader = createLoader(), context, new RecordSetGridColumnConfigsFactory());
		actionsSupport.setView(gridView);
		actionsSupport.setup();
		gridView.setSingleSelectionMode();
		gridView.setIconsColumnVisible(false);
		gridView.addHandlers(createHandler());
		gridView.setBorders(true);
		gridView.disableFastSearch();
		initWidget(gridView.asWidget());
		// The widget stays masked until load is called with a non-null parent.
		Mask.mask(this, null);

	}

	@Override
	public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<Record> handler) {
		return selectionModel.addSelectionChangedHandler(handler);
	}

	/**
	 * Deletes the active record immediately, without the confirmation deleteHistoryDate shows.
	 */
	public void deleteHistoryElement() {
		deleteHistoryDateInternal();
	}

	public String getDateStringFromSelectedItem() {
		Record si = getSelectedItem();
		if (si != null) {
			String text = si.getText(HISTORY_FIELDNAME);
			if (!Strings.isNullOrEmpty(text)) {
				// Converts the stored date text from the Stimate date format to the client date
				// format; returns "" when nothing is selected or the date is empty.
				return FormatUtils.reformat(StimateFormats.DATE_TEXT_FORMAT, ClientFormats.DATE_TEXT_FORMAT, text);
			}
		}
		return "";
	}

	public String getRenderingId() {
		return renderingId;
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

	public void load(String parentId) {
		// Pending edits are dropped on every load, including reloads after save, delete or cancel.
		clearUsavedChanges();
		this.parentId = parentId;
		if (parentId != null) {
			Mask.forceUnmask(this);
			RpcRequest request = new RpcRequest(MODULE, "GetRendBaseList")
					.addParameter("ObjType", objType)
					.addParameter("ObjRef", parentId);
			gridView.mask(MESSAGES.loadingData());
			StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[]{request}, null, new BaseAsyncCallback<StimateIntermediateResponseParameter>(gridView.asWidget()) {
				@Override
				protected void success(StimateIntermediateResponseParameter result) {
					records.clear();
					renderingId = result.asString("renderingID");
					for (Map.Entry<String, StimateIntermediateResponseParameter> e : result.asMap().entrySet())
						if (e.getKey().startsWith("item")) {
							Record r = new Record();
							r.setData(new RecordValue[]{
									new RecordValue(null, e.getValue().asString("ID")),
									new RecordValue(null, e.getValue().asString(HISTORY_FIELDNAME))
							});
							r.setAttributes(ATTRIBUTES);
							// A key such as "item12" yields index 12.
							r.setIndex(Integer.parseInt(e.getKey().replace("item", "")));
							records.add(r);
						}
					// Sorting numerically by index puts item2 before item10, whatever order the
					// map returned.
					Collections.sort(records, RECORD_INDEX_COMPARATOR);
					// The loader is told the row count, so the grid requests offsets only within
					// the list.
					bufferedLoader.init(records.size());
					// With no pending id the first row is selected, or nothing on an empty list.
					if (selectAfterLoad == null) {
						if (records.size() > 0) {
							Record active = records.get(0);
							context.setActiveRecord(active);
							context.setSelectedRecords(Collections.singletonList(active));
						} else {
							context.setActiveRecord(null);
							context.setSelectedRecords(Collections.emptyList());
						}
					} else {
						Record nsr = getRecordById(selectAfterLoad);
						// Cleared before selecting, so a missing id leaves nothing selected and is
						// not retried.
						selectAfterLoad = null;
						context.setActiveRecord(nsr);
						context.setSelectedRecords(nsr != null ? Collections.singletonList(nsr) : Collections.emptyList());
					}
					// Fired on every load, so outside handlers see the new selection even if it
					// matches the old one.
					selectionModel.fireEvent(new SelectionChangedEvent(context.getSelectedRecords()));
					gridView.refresh();
					context.updateActions();
				}
			});
		} else {
			// A null parent empties the grid and selection and masks the widget again.
			records.clear();
			bufferedLoader.init(0);
			context.setSelectedRecords(Collections.emptyList());
			context.setActiveRecord(null);
			selectionModel.fireEvent(new SelectionChangedEvent(context.getSelectedRecords()));
			gridView.refresh();
			context.updateActions();
			Mask.mask(this, null);
		}
	}

	/**
	 * Reloads the current parent and selects the record with the given id once the data arrives.
	 */
	public void reloadAndSelect(String baseAmountId) {
		selectAfterLoad = baseAmountId;
		load(parentId);
	}

	public String getSelectedHistoryDateId() {
		List<Record> selectedRecords = context.getSelectedRecords();
		// Returns the id of the first selected record, or null when nothing is selected.
		if (selectedRecords.size() > 0)
			return selectedRecords.get(0).getRecordId();
		return null;
	}

	private void cancelHistoryDateChanges() {
		load(parentId);
	}

	private void checkModifiedRecord(Record modifiedModel) {
		// A different record (by loader id) or no modified record starts a fresh change set; the
		// same id keeps its accumulated changes.
		if ((context.getModifiedRecord() == null)
				|| (!Objects.equals(bufferedLoader.getRecordId(context.getModifiedRecord()), bufferedLoader.getRecordId(modifiedModel)))) {
			context.setModifiedRecord(modifiedModel);
			context.getChanges().clear();
		}
	}

	private void clearUsavedChanges() {
		context.setModifiedRecord(null);
		context.getChanges().clear();
	}

	private ViewHandler createHandler() {
		return new ViewHandler() {
			@Override
			public void onCompleteEdit(CompleteEditEvent event) {
				if (context.isAutoSave())
					Scheduler.get().scheduleDeferred(() -> saveHistoryDate());
			}

			@Override
			public void onRecordChange(StoreRecordChangeEvent<Record> event) {
				Store<Record>.Record storeRecord = event.getRecord();
				// No remaining changes means the record was reverted, so pending state is cleared.
				if (storeRecord.getChanges().isEmpty())
					clearUsavedChanges();
				else {
					context.setModifiedRecord(storeRecord.getModel());
					for (Store.Change<Record, ?> ch : storeRecord.getChanges())
						context.getChanges().put((String) ch.getChangeTag(), (Store.PropertyChange) ch);
				}
				context.updateActions();
			}

			@Override
			public void onSelectionChanged(SelectionChangedEvent<Record> event) {
				// The context is updated before re-firing, so handlers reading getSelectedItem see
				// the new selection.
				context.setActiveRecord(gridView.getSelectedItem());
				context.setSelectedRecords(gridView.getSelectedItems());

				selectionModel.fireEvent(event);
				context.updateActions();
			}

		};

	}

	private void createHistoryDate() {
		Record ar = context.getActiveRecord();

		Record modifiedRecord = new Record();
		// A placeholder with id "0" and an empty date; it takes the active record's index, or 0
		// when none is active.
		modifiedRecord.setData(new RecordValue[]{
				new RecordValue(null, "0"),
				new RecordValue()
		});
		modifiedRecord.setAttributes(ATTRIBUTES);
		modifiedRecord.setIndex(ar != null ? ar.getIndex() : 0);
		modifiedRecord.setNewRecord(true);
		checkModifiedRecord(modifiedRecord);
		context.setActiveRecord(modifiedRecord);
		context.setSelectedRecords(Collections.singletonList(modifiedRecord));
		updateView();
		gridView.setNewRecord(modifiedRecord);
	}

	private SimpleTableMetadata createHistoryTableMetadata() {
		SimpleTableMetadata tableMetadata = new SimpleTableMetadata();
		tableMetadata.setObjType(String.valueOf(2710)); //TODO хардкод
		GridMetadata grid = new GridMetadata();
		grid.setColumns(new ColumnMetadata[]{new StimateFieldMetadataBuilder()
				.id(HISTORY_FIELDNAME)
				.fieldName(HISTORY_FIELDNAME)
				.header("История")
				.sortable(false)
				.editable(true)
				.dataType(2400)
				.editStyle(EditStyle.datePicker)
				.width(80).asColumnMetadata()});
		tableMetadata.setGrid(grid);
		tableMetadata.setFields(new String[]{HISTORY_FIELDNAME});
		return tableMetadata;
	}

	private StimateBufferedLoader createLoader() {
		return new StimateBufferedLoader() {
			@Override
			public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
				// Returns a view over records; offset + count must not exceed the size passed to
				// init.
				callback.onSuccess(records.subList(offset, offset + count));

			}

			@Override
			public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
				// Keeps the order of records, not of recordsId, and stops once as many matches as
				// requested ids are found.
				List<Record> resultRecords = new ArrayList<>();
				for (Record r : records) {
					if (!recordsId.contains(r.getRecordId()))
						continue;
					resultRecords.add(r);
					if (recordsId.size() == resultRecords.size())
						break;
				}
				callback.onSuccess(resultRecords);
			}
		};

	}

	private void deleteHistoryDate() {
		// Asks for confirmation first; the delete runs only if the user confirms.
		Application.getWorkspace().confirm(MESSAGES.deleteConfirmHeading(), MESSAGES.deleteConfirmRecordText(), () -> deleteHistoryDateInternal());
	}

	private void deleteHistoryDateInternal() {
		gridView.mask(MESSAGES.deletion());
		Record ar = context.getActiveRecord();
		// The active record's id is resolved through the loader, the same id source
		// checkModifiedRecord uses.
		RpcRequest request = new RpcRequest(MODULE, "BaseDelete")
				.addParameter("ObjType", 2010)
				.addParameter("ObjRef", bufferedLoader.getRecordId(ar));

		// Whatever the outcome of the delete, the mask is removed and the grid reloads.
		StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>(gridView.asWidget()) {
			@Override
			protected void onAny(Void result, Throwable caught) {
				HistoryGrid.this.load(HistoryGrid.this.parentId);
			}

		});
	}

	private Record getRecordById(String id) {
		// Linear search; callers pass only a non-null id, and null is returned when no record
		// matches.
		for (Record r : records)
			if (id.equals(r.getRecordId())) return r;
		return null;
	}

	private void saveHistoryDate() {
		Record mr = context.getModifiedRecord();
		// Nothing edited means no request is sent.
		if (context.getChanges().isEmpty())
			return;
		RpcRequest request = new RpcRequest(MODULE, "CheckBaseFieldValue")
				.addParameter("RenderingID", renderingId)
				.addParameter("Value", ((RecordValue) ((Store.PropertyChange) context.getChanges().values().iterator().next()).getValue()).getText())
				.addParameter("ObjType", 2010)
				.addParameter("ObjRef", mr.isNewRecord() ? "0" : mr.getText("ID"));
		StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("ObjRef", request, new BaseAsyncCallback<String>() {
			@Override
			protected void onAny(String result, Throwable caught) {
				// The ObjRef returned by the server becomes the id to select; a null result makes
				// the reload select the first row.
				HistoryGrid.this.selectAfterLoad = result;
				HistoryGrid.this.load(HistoryGrid.this.parentId);
			}

		});

	}

	private void updateView() {
		// Refreshes only once the grid view exists and reports ready.
		if (gridView != null && gridView.isReady()) {
			gridView.refresh();
		}
	}


}
