/*
 * Shows the appointment records of one parent object, for the month held in the master salary
 * context, in an editable single-selection grid. The load method asks the staff module for the
 * rows, the old-data mapper turns them into Records kept in the records list, and the buffered
 * loader serves the grid's pages from that list. Edits collect in the record-set context as one
 * modified record plus its store changes; save and delete send commands built on
 * createBaseRequest. After a save, delete, insert or link click, the view passes an
 * AppointmentContext to the change handler and stores the rendering id for the next load to
 * select. Move stores the ids of the selected rows, and a later insert sends them in a MoveObjects
 * command.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;
import ru.ralvotec.abi.gateway.salary.model.JobHistoryItem;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.SortChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.StimateUI;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.builders.StimateMenuBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewClientSortSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewSortSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.PersonContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseSalaryContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.AmountDocumentsDialog;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.CurrentPostViewSelectionDialog;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpc;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.utils.StimateOldDataMapper;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.HistoryGrid;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.NewAppointmentDialog;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.SettingsDialog;
import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * As a DetailView it is driven from outside through loadData, clearData, setEditable and isDirty;
 * the grid is the only widget, wrapped in one SimpleContainer.
 */
public class AppointmentToOfficeView extends CompositeLayout implements DetailView {

	/**
	 * Receives the AppointmentContext that names the appointment or rendering row to show next;
	 * the constructor rejects a null handler, so every path that ends in handleAppointmentChange
	 * can call it without a check.
	 */
	public static interface AppointmentInfoChangeHandler extends Consumer<AppointmentContext> {

	}

	/**
	 * Joins every grid event interface the view listens to, so createHandler can return one object
	 * and the constructor registers it with a single addHandlers call.
	 */
	private interface ViewHandler extends RecordSetView2.RecordSetViewHandler,
			SelectionChangedEvent.SelectionChangedHandler<Record>,
			StoreRecordChangeEvent.StoreRecordChangeHandler<Record>, CompleteEditEvent.CompleteEditHandler,
			BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler, SortChangedEvent.SortChangedEventHandler {

	}

	private static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;
	private static final String ACTION_SETTINGS = "settings";
	private static final String ACTION_MOVE = "move";
	private static final String ACTION_INSERT = "insert";
	private static final String ACTION_HISTORY = "history";
	private static final String MODULE = "staff";
	private static final String PERSON_FIELDNAME = "Person";
	private static final String JOB_MODE_FIELDNAME = "JobMode";
	private static final String RATE_COUNT_FIELDNAME = "RateCount";
	private static final String RENDERING_ID_FIELDNAME = "RenderingID";
	/**
	 * The order of these names fixes the position of each value in a Record: the data array in
	 * createRecord and the field list of the mapper in the constructor follow the same order,
	 * fifteen entries each.
	 */
	private static final String[] ATTRIBUTES = new String[] { "ID", RENDERING_ID_FIELDNAME, RATE_COUNT_FIELDNAME,
			PERSON_FIELDNAME, "TabNum", "FirstDate", "Document", "LastDate", "LastDoc", "FinalDate",
			JOB_MODE_FIELDNAME, "FirstMode", "FinalMode", "NextAppointment", "NextID" };

	/**
	 * Builds fixed metadata for the grid, with no server call. Column ids and field names differ
	 * in places: the "DateF" and "DateL" columns edit the FirstDate and LastDate fields.
	 * saveRecord maps each change tag (a column id) back to its field name, so an edit made in the
	 * "DateF" column is sent as FirstDate.
	 */
	private static SimpleTableMetadata createTableMetadata() {
		final SimpleTableMetadata stm = new SimpleTableMetadata("Фонд заработной платы",
				String.valueOf(2710));
		stm.setFields(ATTRIBUTES);
		final GridMetadata grid = new GridMetadata();
		stm.setGrid(grid);
		// The JobMode, FirstMode and FinalMode columns use fixed value lists with input not
		// allowed, so the user can only pick one of the listed ids.
		grid.setColumns(new ColumnMetadata[] {
				new StimateFieldMetadataBuilder().id(PERSON_FIELDNAME).fieldName(PERSON_FIELDNAME).header("Сотрудники")
						.dataType(2040).width(200)
						.editStyle(new EditStyle[] { EditStyle.comboBox, EditStyle.button }).module("persons")
						.sortable(true).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("TabNum").fieldName("TabNum").header("Таб. №")
						.dataType(-1).width(60).editStyle(new EditStyle[] { EditStyle.editing })
						.sortable(true).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id(RATE_COUNT_FIELDNAME).fieldName(RATE_COUNT_FIELDNAME)
						.header("Ставки").dataType(-1).width(60).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id(JOB_MODE_FIELDNAME).fieldName(JOB_MODE_FIELDNAME)
						.header("Форма назначения").dataType(7).width(160)
						.editStyle(new EditStyle[] { EditStyle.comboBox, EditStyle.inputNotAllowed }).editable(true)
						.values(new RecordValue[] { new RecordValue("1", "Основная должность"),
								new RecordValue("2", "Совместительство"), new RecordValue("3", "Заместительство"),
								new RecordValue("4", "Внешний совместитель"), new RecordValue("5", "Договор ГПХ") })
						.asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("FirstDate").fieldName("FirstDate").header("Назначение")
						.dataType(2400).width(90).editStyle(new EditStyle[] { EditStyle.datePicker })
						.editable(true).sortable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("DateF").fieldName("FirstDate").header("Дата").dataType(2400)
						.width(90).deep(1).editStyle(new EditStyle[] { EditStyle.datePicker }).editable(true)
						.asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("FirstMode").fieldName("FirstMode").header("Статус")
						.dataType(7).width(90).deep(1)
						.editStyle(new EditStyle[] { EditStyle.comboBox, EditStyle.inputNotAllowed }).editable(true)
						.values(new RecordValue[] { new RecordValue("1", "Назначение"),
								new RecordValue("2", "Поступление") })
						.asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("Document").fieldName("Document")
						.header("Документ (приказ)").dataType(2200).width(160).module("documents")
						.editStyle(new EditStyle[] { EditStyle.button }).editable(true).deep(1).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("LastDate").fieldName("LastDate").header("Снятие")
						.dataType(2400).width(90).editStyle(new EditStyle[] { EditStyle.datePicker })
						.editable(true).sortable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("DateL").fieldName("LastDate").header("Официально")
						.dataType(2400).width(90).deep(1).editStyle(new EditStyle[] { EditStyle.datePicker })
						.editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("FinalDate").fieldName("FinalDate").header("Расчет до:")
						.dataType(2400).width(90).deep(1).editStyle(new EditStyle[] { EditStyle.datePicker })
						.editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("FinalMode").fieldName("FinalMode").header("Статус")
						.dataType(7).width(90).deep(1)
						.editStyle(new EditStyle[] { EditStyle.comboBox, EditStyle.inputNotAllowed }).editable(true)
						.values(new RecordValue[] { new RecordValue("1", "Снятие"),
								new RecordValue("2", "Увольнение") })
						.asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("LastDoc").fieldName("LastDoc")
						.header("Документ (приказ)").dataType(2200).width(160).module("documents")
						.editStyle(new EditStyle[] { EditStyle.button }).editable(true).deep(1).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("NextAppointment").fieldName("NextAppointment")
						.header("Новая должность").dataType(-1).width(160)
						.editStyle(new EditStyle[] { EditStyle.button, EditStyle.inputNotAllowed }).reference()
						.editable(true).asColumnMetadata() });
		return stm;
	}

	/**
	 * First day of the context month; the context holds a 1-based month string while DateWrapper
	 * takes a 0-based month, so month "3" becomes index 2 and day 1, the first of March.
	 */
	private static Date getDateFrom(BaseSalaryContext context) {
		return new DateWrapper(Integer.parseInt(context.getYear()), Integer.parseInt(context.getMonth()) - 1, 1)
				.asDate();
	}

	/**
	 * Last day of the context month: the 1-based month used as a 0-based index points at the next
	 * month, and day 0 rolls back one day, so month "3" gives index 3 (April), day 0, which is
	 * March 31.
	 */
	private static Date getDateTo(BaseSalaryContext context) {
		return new DateWrapper(Integer.parseInt(context.getYear()), Integer.parseInt(context.getMonth()), 0).asDate();
	}

	/**
	 * Client-side copy of every loaded row, in display order; the buffered loader reads pages
	 * straight from this list, so it must be re-initialised with its size after each change to the
	 * list.
	 */
	private final List<Record> records = new ArrayList<Record>(0);
	private final BaseSalaryContext masterContext;
	/**
	 * Ids picked by the move action and held until the insert action sends them; a non-empty set
	 * is what enables insert.
	 */
	private final HashSet<String> moveIds = new HashSet<String>(0);
	/**
	 * Only markDirty sets this flag and nothing in this class clears it.
	 */
	private boolean dirty;
	private boolean editable;
	/**
	 * One-shot rendering id that the next successful load selects and then clears; null means
	 * select the first row.
	 */
	private String selectRenderingIdAfterReload;
	/**
	 * Object whose rows are shown; null means an empty view. It also goes into every request as
	 * ObjRef.
	 */
	private String parentId;
	/**
	 * Converts between server response parameters and Records and builds the post and delete
	 * request parameters.
	 */
	private StimateOldDataMapper stimateOldMapper;
	private final AppointmentInfoChangeHandler appointmentInfoChangeHandler;
	private final SimpleTableMetadata metadata;
	/**
	 * Also referenced from createLoader's anonymous loader, whose load methods read the records
	 * list.
	 */
	private final StimateBufferedLoader bufferedLoader;
	private final GridViewActionsSupport defaultActionsSupport;
	private RecordSetContext<SimpleTableMetadata> context;
	private GridRecordSetView2 gridView;

	/**
	 * Setup order matters: actions and menu go on the context before the actions support is built,
	 * the loader is assigned while the grid view is constructed, and the grid view must exist
	 * before createHandler runs, because the handler's sort support takes gridView when it is
	 * created.
	 */
	public AppointmentToOfficeView(BaseSalaryContext masterContext,
			AppointmentInfoChangeHandler appointmentInfoChangeHandler) {
		super();

		// A null handler fails here rather than later inside an asynchronous callback.
		Preconditions.checkNotNull(appointmentInfoChangeHandler);
		this.masterContext = masterContext;
		this.appointmentInfoChangeHandler = appointmentInfoChangeHandler;

		this.metadata = createTableMetadata();
		// The fields are registered in ATTRIBUTES order; the reference fields name the separate id
		// and text parameters that the mapper reads and writes.
		this.stimateOldMapper = new StimateOldDataMapper()
				.addField("ID", true, "0")
				.addField(RENDERING_ID_FIELDNAME, true, "0")
				.addField(RATE_COUNT_FIELDNAME)
				.addField(PERSON_FIELDNAME, "PersonID", "PersonText", true, "0")
				.addField("TabNum")
				.addField("FirstDate")
				.addField("Document", "Document", "DocumentText", true, "0")
				.addField("LastDate")
				.addField("LastDoc", "LastDoc", "LastDocText", true, "0")
				.addField("FinalDate")
				.addField(JOB_MODE_FIELDNAME)
				.addField("FirstMode")
				.addField("FinalMode")
				.addField("NextAppointment", "NextAppointment", "NextAppointmentText", true, "0")
				.addField("NextID", true, "0");

		// Every change of active row, including a change to null, is copied into the shared
		// PersonContext through savePersonContext.
		this.context = new RecordSetContext<SimpleTableMetadata>(metadata) {
			@Override
			public void setActiveRecord(Record active) {
				super.setActiveRecord(active);
				savePersonContext();
			}
		};

		context.setActions(createActions());
		context.setMenu(createMenu(context.getActions()));
		context.setActionsUpdater(this::updateActions);
		// Selection after a reload is set in load from selectRenderingIdAfterReload.
		context.setRestoreSelectionById(false);

		this.defaultActionsSupport = new GridViewActionsSupport(context);
		this.defaultActionsSupport.saveCommand(this::saveRecord);
		this.defaultActionsSupport.createCommand(this::createRecord);
		this.defaultActionsSupport.deleteCommand(this::deleteRecord);
		this.defaultActionsSupport.rejectChangesCommand(this::cancelRecord);

		// Assigns the bufferedLoader field inside this expression, so it is set before the grid
		// view first uses it.
		this.gridView = new GridRecordSetView2(bufferedLoader = createLoader(), context, createColumnConfigsFactory());
		this.gridView.setSingleSelectionMode();

		// One handler object serves selection, store change, edit, before-edit and sort events.
		this.gridView.addHandlers(createHandler());
		this.gridView.disableFastSearch();

		this.defaultActionsSupport.setView(gridView);
		this.defaultActionsSupport.setup();

		SimpleContainer sc = new SimpleContainer();
		sc.add(gridView);

		initWidget(sc);
		// The view starts masked until load receives a non-null parent.
		mask(null);
	}

	/**
	 * Matches the null-parent branch of load, but parentId and the pending unsaved changes are
	 * left as they are.
	 */
	@Override
	public void clearData() {
		records.clear();
		bufferedLoader.init(0);
		context.setSelectedRecords(Collections.emptyList());
		context.setActiveRecord(null);
		gridView.refresh();
		updateActions();
		Mask.mask(this, null);
	}

	/**
	 * The context calls back into updateActions(ActionsList), registered as its actions updater in
	 * the constructor.
	 */
	private void updateActions() {
		context.updateActions();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isEditable() {
		return editable;
	}

	/**
	 * A null master record clears the grid through load(null).
	 */
	@Override
	public void loadData(Record masterModel) {
		load(masterModel != null ? masterModel.getRecordId() : null);
	}

	@Override
	public void markDirty() {
		this.dirty = true;
	}

	@Override
	public void setEditable(boolean editable) {
		if (this.editable != editable) {
			this.editable = editable;
		}
	}

	/**
	 * The id is used once, by the next successful load.
	 */
	public void setSelectRenderingIdAfterLoad(String id) {
		this.selectRenderingIdAfterReload = id;
	}

	@Override
	public boolean supportLazyLoad() {
		return true;
	}

	/**
	 * Searches only the rows already in the records list; select(model, false) replaces the
	 * current selection instead of adding to it.
	 */
	public boolean selectRecordByRenderingId(String renderingId) {
		Record model = getRecordByRenderingId(renderingId);
		if (model != null) {
			gridView.getGrid().getSelectionModel().select(model, false);
			return true;
		}

		return false;
	}

	/**
	 * Copies the active row's rendering id and person id into the shared PersonContext, or clears
	 * both when no row is active.
	 */
	private void savePersonContext() {
		Record activeRecord = context.getActiveRecord();
		PersonContext personContext = PersonContext.get();
		if (activeRecord != null) {
			personContext.setRenderingId(activeRecord.getText(RENDERING_ID_FIELDNAME));
			personContext.setPersonId(activeRecord.getId(PERSON_FIELDNAME));
		} else {
			personContext.setRenderingId(null);
			personContext.setPersonId(null);
		}
	}

	/**
	 * Returns true to cancel an edit: always when the context is not editable; otherwise an
	 * edit-cell checker, when set, decides per cell, and without one RecordUtils.canEdit decides
	 * for the whole row.
	 */
	private boolean cancelEdit(Record model, ColumnMetadata columnMetadata) {
		return !context.isEditable() || (context.getEditCellChecker() != null
				? !context.getEditCellChecker().isEditable(model, columnMetadata) : !RecordUtils.canEdit(model));
	}

	/**
	 * Discards edits by reloading from the server and selecting the first row; load also clears
	 * the context's unsaved changes.
	 */
	private void cancelRecord() {
		Record si = context.getActiveRecord();
		if (si.isNewRecord()) {
			// With no loaded rows an unsaved new row is left in place, since no reload happens.
			if (records.size() > 0) {
				selectRenderingIdAfterReload = records.get(0).getText(RENDERING_ID_FIELDNAME);
				load(parentId);
			}
		} else {
			// load real data
			selectRenderingIdAfterReload = records.get(0).getText(RENDERING_ID_FIELDNAME);
			load(parentId);
		}
	}

	/**
	 * Only a saved row with an ID value can be moved; unsaved new rows are excluded.
	 */
	private boolean canMove(Record r) {
		return hasId(r);
	}

	/**
	 * Compares rows by the loader's record id: starting to edit another row drops the changes
	 * gathered for the previous one, while the same row keeps them.
	 */
	private void checkModifiedRecord(Record modifiedModel) {
		if (context.getModifiedRecord() == null || !Objects.equals(bufferedLoader.getRecordId(context.getModifiedRecord()),
				bufferedLoader.getRecordId(modifiedModel))) {
			context.setModifiedRecord(modifiedModel);
			context.getChanges().clear();
		}
	}

	/**
	 * Forgets the modified row and its changes; the actions then see no pending edit.
	 */
	private void clearUsavedChanges() {
		context.setModifiedRecord(null);
		context.getChanges().clear();
	}

	/**
	 * The action names must match those used by createMenu and updateActions(ActionsList), which
	 * look the actions up by name.
	 */
	private ActionsList createActions() {
		return UI.actions().action(ACTION_SETTINGS, this::onActionSettings).hint("Настройки...")
				.action(ACTION_MOVE, this::onActionMove).hint("Перенести назначения")
				.action(ACTION_INSERT, this::onActionInsert).hint("Вставить назначения")
				.action(ACTION_HISTORY, this::onActionHistory).hint("История назначений").buildActionsList();
	}

	/**
	 * Shared part of the save and delete requests; the mapper adds the row-specific parameters.
	 * ObjFD and ObjLD carry the first and last day of the context month as text.
	 */
	private RpcRequest createBaseRequest() {
		return new RpcRequest(MODULE, "RendHistoryBeforeOperation").addParameter("ObjType", 2710)
				.addParameter("ObjRef", parentId)
				.addParameter("ObjFD", StimateFormats.DATE_TEXT_FORMAT.format(getDateFrom(masterContext)))
				.addParameter("ObjLD", StimateFormats.DATE_TEXT_FORMAT.format(getDateTo(masterContext)));
	}

	/**
	 * Overrides two steps of the default column factory: the editors of three fields get custom
	 * dialogs, and the two appointment link fields get clickable cells.
	 */
	private RecordSetGridColumnConfigsFactory createColumnConfigsFactory() {
		return new RecordSetGridColumnConfigsFactory() {
			@Override
			public RecordSetField createField(ColumnMetadata columnMetadata) {
				RecordSetField sf = super.createField(columnMetadata);

				String fieldname = columnMetadata.getFieldName();
				// The new-appointment dialog gets the active row's person id and the first day of
				// the month through lambdas, so both are read when the dialog needs them, not when
				// the column is built.
				if (Objects.equals("NextAppointment", fieldname)) {
					sf.getCell()
							.setCustomDialog(new NewAppointmentDialog(masterContext,
									() -> context.getActiveRecord().getId(PERSON_FIELDNAME),
									() -> getDateFrom(masterContext)) {
								@Override
								protected void getSelection(AsyncCallback<RecordValue> callback) {
									// Wraps the dialog's callback so a pick is not returned as the
									// cell's new value.
									super.getSelection(new BaseAsyncCallback<RecordValue>() {

										@Override
										protected void onAny(RecordValue result, Throwable caught) {
											if (caught == null) {
												// On success the cell callback still gets
												// onFailure(null), so the picked value is not
												// written into the cell.
												callback.onFailure(null);
												// The deferred lookup fetches the parameters for the
												// picked appointment, stamps them with the active
												// row's record id and hands them to the change
												// handler.
												Scheduler.get().scheduleDeferred(() -> {
													StaffRpc.Async.getRendHistoryParams(result.getId(), new AsyncCallback<AppointmentContext>() {
														@Override
														public void onFailure(Throwable caught) {
															Application.getWorkspace().handleException(caught);
														}

														@Override
														public void onSuccess(AppointmentContext result) {
															result.setId(context.getActiveRecord().getRecordId());
															handleAppointmentChange(result);
														}
													});
												});
											} else {
												callback.onFailure(caught);
											}
										}
									});
								};
							});
				} else if (Objects.equals(fieldname, "LastDoc") || Objects.equals(fieldname, "Document")) {
					// Both document columns share one dialog type bound to the context section.
					sf.getCell().setCustomDialog(new AmountDocumentsDialog(masterContext.getSectionId(), null, null) {

						@Override
						public boolean abort(Cell.Context context, RecordValue value) {
							// Returns true only when the value is present with both a non-empty
							// text and a non-empty id.
							return !(value == null || Strings.isNullOrEmpty(value.getText()) || Strings.isNullOrEmpty(value.getId()));
						}
					});
				}

				return sf;
			}

			@Override
			public RecordSetGridCell createRenderingCell(ColumnMetadata cm) {
				String fieldName = cm.getFieldName();
				// Only these two fields get the link cell; every other column keeps the default
				// rendering cell.
				if (fieldName.equals("PrevAppointment") || fieldName.equals("NextAppointment")) {
					RecordSetGridCell cell = new RecordSetGridCell(cm) {
						@Override
						public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
							// A null value or null text renders an empty cell.
							if (value != null && value.getText() != null) {
								sb.appendHtmlConstant(
										"<span style=\"cursor:pointer; color:blue; text-decoration: underline\">");
								// The text is escaped; only the span around it is fixed markup.
								sb.appendEscaped(value.getText());
								sb.appendHtmlConstant("</span>");
							}
						}

						@Override
						protected void onClick(Cell.Context context, Element parent, RecordValue value, NativeEvent event,
								ValueUpdater<RecordValue> valueUpdater) {
							// Clicks on a cell with empty text do nothing.
							if (!Strings.isNullOrEmpty(value.getText())) {
								Record r = getRecord(context);

								// A previous-appointment click takes two calls: getPriorHistory
								// finds the prior id, then getRendHistoryParams fetches its
								// parameters.
								if (fieldName.equals("PrevAppointment")) {
									AppointmentContext appContext = new AppointmentContext();
									appContext.setObjType(String.valueOf(2035));
									appContext.setObjRef(r.getRecordId());
									appContext.setPersonId(r.getId("PersonID"));
									StaffRpc.Async.getPriorHistory(appContext, new AsyncCallback<String>() {
										@Override
										public void onFailure(Throwable caught) {
											Application.getWorkspace().handleException(caught);
										}

										@Override
										public void onSuccess(String result) {
											// Kept in a final local because the inner callback's
											// parameter shadows the name result.
											final String id = result;
											StaffRpc.Async.getRendHistoryParams(result, new AsyncCallback<AppointmentContext>() {
												@Override
												public void onFailure(Throwable caught) {
													Application.getWorkspace().handleException(caught);
												}

												@Override
												public void onSuccess(AppointmentContext result) {
													result.setId(id);
													handleAppointmentChange(result);
												}
											});
										}
									});
								} else {
									// The row's NextID text wins; without it the cell value's id
									// is used, and null is passed when both are empty.
									final String id = (Strings.isNullOrEmpty(r.getText("NextID"))
											? (value == null || Strings.isNullOrEmpty(value.getId()) ? null : value.getId())
											: r.getText("NextID"));
									StaffRpc.Async.getRendHistoryParams(id, new AsyncCallback<AppointmentContext>() {
										@Override
										public void onFailure(Throwable caught) {
											Application.getWorkspace().handleException(caught);
										}

										@Override
										public void onSuccess(AppointmentContext result) {
											result.setId(id);
											handleAppointmentChange(result);
										}
									});
								}
							}
						}
					};
					return cell;
				}
				return super.createRenderingCell(cm);
			}

		};
	}

	/**
	 * The handler is created after gridView is assigned, so the client-side sort support gets a
	 * real grid view.
	 */
	private ViewHandler createHandler() {
		return new ViewHandler() {
			private final GridViewSortSupport sortHandler = new GridViewClientSortSupport(context, gridView);

			@Override
			public void onBeforeStartEditRecordEvent(BeforeStartEditRecordEvent event) {
				AppointmentToOfficeView.this.onBeforeStartEditRecordEvent(event);
			}

			@Override
			public void onCompleteEdit(CompleteEditEvent event) {
				// With autosave on, saving is deferred until the current event handling finishes
				// rather than run inside the edit event.
				if (context.isAutoSave()) {
					Scheduler.get().scheduleDeferred(() -> {
						saveRecord();
					});
				}
			}

			@Override
			public void onRecordChange(StoreRecordChangeEvent<Record> event) {
				Store<Record>.Record storeRecord = event.getRecord();
				// A row whose changes are all undone drops the pending edit completely.
				if (storeRecord.getChanges().isEmpty()) {
					clearUsavedChanges();
				} else {
					context.setModifiedRecord(storeRecord.getModel());
					// Changes are keyed by change tag, so a repeated edit of one column replaces
					// its earlier entry; saveRecord later turns the tags into field names.
					for (Store.Change<Record, ?> ch : storeRecord.getChanges()) {
						context.getChanges().put((String) ch.getChangeTag(),
								(Store.PropertyChange<Record, RecordValue>) ch);
					}
				}
				updateActions();
			}

			// The active row and the selected rows both follow the grid selection, which in
			// single-selection mode holds at most one row.
			@Override
			public void onSelectionChanged(SelectionChangedEvent<Record> event) {
				context.setActiveRecord(gridView.getSelectedItem());
				context.setSelectedRecords(gridView.getSelectedItems());
				updateActions();
			}

			@Override
			public void onSortChangedEvent(SortChangedEvent event) {
				sortHandler.onSortChangedEvent(event);
			}
		};
	}

	/**
	 * Serves the grid from the records list with no server call.
	 */
	private StimateBufferedLoader createLoader() {
		return new StimateBufferedLoader() {

			@Override
			public void load(int offset, int count, final AsyncCallback<List<Record>> callback) {
				// Returns a subList view of records covering offset up to offset plus count.
				callback.onSuccess(records.subList(offset, offset + count));
			}

			// The result follows the order of records, not of the requested ids; the scan stops
			// once as many rows as requested ids are found, and ids not present are skipped.
			@Override
			public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
				List<Record> resultRecords = new ArrayList<Record>();
				for (Record r : records) {
					if (!recordsId.contains(r.getRecordId())) {
						continue;
					}
					resultRecords.add(r);

					if (recordsId.size() == resultRecords.size()) {
						break;
					}
				}
				callback.onSuccess(resultRecords);
			}
		};
	}

	/**
	 * Menu order: move, insert, history, then settings, with separators between the groups.
	 */
	private Menu createMenu(ActionsList actions) {
		return StimateUI.stimateMenu(actions).action(ACTION_MOVE).action(ACTION_INSERT).separator()
				.action(ACTION_HISTORY).separator().action(ACTION_SETTINGS).build();
	}

	/**
	 * The new row is not added to records until the server accepts it; saveRecord inserts it at
	 * the index set here.
	 */
	private void createRecord() {
		Record si = context.getActiveRecord();
		Record newRecord = new Record();
		// Fifteen values in ATTRIBUTES order; only position 2 (RateCount, "1") and position 10
		// (JobMode, the label the combo lists for id "1") are filled.
		newRecord.setData(new RecordValue[] { new RecordValue(), new RecordValue(), new RecordValue(null, "1"),
				new RecordValue(), new RecordValue(), new RecordValue(), new RecordValue(), new RecordValue(),
				new RecordValue(), new RecordValue(), new RecordValue(null, "Основная должность"), new RecordValue(),
				new RecordValue(), new RecordValue(), new RecordValue() });
		newRecord.setNewRecord(true);
		newRecord.setAttributes(ATTRIBUTES);
		// Takes the position of the active row, or 0 when no row is active.
		newRecord.setIndex((si != null ? si.getIndex() : 0));
		// Makes the new row the modified record, dropping changes pending on any other row.
		checkModifiedRecord(newRecord);
		context.setSelectedRecords(Collections.singletonList(newRecord));
		context.setActiveRecord(newRecord);
		gridView.refresh();
		gridView.setNewRecord(newRecord);
	}

	/**
	 * Deletion runs only after the user confirms.
	 */
	private void deleteRecord() {
		Application.getWorkspace().confirm(MESSAGES.deleteConfirmHeading(), MESSAGES.deleteConfirmRecordText(),
				this::deleteRecordInternal);
	}

	/**
	 * The deleted row is removed locally, and the parent is then told which row to select.
	 */
	private void deleteRecordInternal() {
		final Record dr = context.getActiveRecord();
		StimateCommonRpc.Async.sendCommandReturnStimateIntermediateResponseParameter(
				stimateOldMapper.buildDeleteRequestParams(createBaseRequest(), dr), null,
				new BaseAsyncCallback<StimateIntermediateResponseParameter>() {

					@Override
					protected void success(StimateIntermediateResponseParameter result) {
						String renderingId = null;
						records.remove(dr);
						int recordCount = records.size();
						if (records.size() > 0) {
							// Keeps the same position when possible; deleting index 2 of three
							// rows leaves two, so the index is clamped to 1, the new last row.
							int index = dr.getIndex();
							index = index < recordCount ? index : recordCount - 1;
							renderingId = records.get(index).getText(RENDERING_ID_FIELDNAME);
						}
						// The rows are not refreshed here; the change handler receives the
						// rendering id to select.
						handleReloadParentTable(renderingId);
						updateActions();
					}
				});
	}

	/**
	 * Settings need a saved row with an ID value.
	 */
	private boolean enableSettings(Record r) {
		return hasId(r);
	}

	/**
	 * Linear search by rendering id; the first match wins and null is returned when nothing
	 * matches.
	 */
	private Record getRecordByRenderingId(String renderingId) {
		for (Record r : records) {
			if (Objects.equals(r.getText(RENDERING_ID_FIELDNAME), renderingId)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The rendering id is stored before the handler is called, so a load triggered by the handler
	 * selects that row.
	 */
	private void handleAppointmentChange(AppointmentContext result) {
		this.selectRenderingIdAfterReload = result.getRenderingId();
		appointmentInfoChangeHandler.accept(result);
	}

	/**
	 * Builds a context holding only the rendering id and the current parent as ObjRef.
	 */
	private void handleReloadParentTable(final String renderingId) {
		AppointmentContext ac = new AppointmentContext();
		ac.setRenderingId(renderingId);
		ac.setObjRef(parentId);
		handleAppointmentChange(ac);
	}

	/**
	 * History needs a person with both text and id on the row.
	 */
	private boolean hasHistory(Record r) {
		if (r != null) {
			RecordValue rv = r.get(PERSON_FIELDNAME);
			return rv != null && rv.getText() != null && rv.getId() != null;
		}
		return false;
	}

	/**
	 * New rows never count as having an id, even when the ID value is filled in.
	 */
	private boolean hasId(Record r) {
		if (r != null && !r.isNewRecord()) {
			return r.get("ID") != null;
		}
		return false;
	}

	/**
	 * Loading always discards unsaved changes first, whether or not a parent is given.
	 */
	private void load(final String parentId) {
		this.parentId = parentId;
		clearUsavedChanges();
		if (parentId != null) {
			// Removes the mask set while the view had no parent.
			Mask.forceUnmask(this);
			RpcRequest request = new RpcRequest(MODULE, "GetRendHistoryList")
					.addParameter("ObjType", 2710).addParameter("ObjRef", parentId)
					.addParameter("ObjFD", StimateFormats.DATE_TEXT_FORMAT.format(getDateFrom(masterContext)))
					.addParameter("ObjLD", StimateFormats.DATE_TEXT_FORMAT.format(getDateTo(masterContext)));
			StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(
					new RpcRequest[] { request }, null,
					new BaseAsyncCallback<StimateIntermediateResponseParameter>() {

						@Override
						protected void success(StimateIntermediateResponseParameter result) {

							// The list is rebuilt from scratch on each response.
							records.clear();
							for (Map.Entry<String, StimateIntermediateResponseParameter> e : result.asMap().entrySet()) {
								// Only keys starting with "item" are rows; the number after it
								// becomes the row index, so "item3" gives index 3, and other keys
								// are ignored.
								if (e.getKey().startsWith("item")) {
									records.add(stimateOldMapper.buildRecord(ATTRIBUTES, e.getValue(),
											Integer.parseInt(e.getKey().replace("item", ""))));
								}
							}

							// Sorted with HistoryGrid's comparator before the loader is told the
							// new size.
							Collections.sort(records, HistoryGrid.RECORD_INDEX_COMPARATOR);
							bufferedLoader.init(records.size());
							// Without a pending rendering id the first row is selected; with one,
							// that row is selected, or nothing if it is not found, and the id is
							// used up either way.
							if (selectRenderingIdAfterReload == null) {
								if (records.size() > 0) {
									Record active = records.get(0);
									context.setActiveRecord(active);
									context.setSelectedRecords(Collections.singletonList(active));
								} else {
									context.setActiveRecord(null);
									context.setSelectedRecords(Collections.emptyList());
								}
							} else {
								final Record nsr = getRecordByRenderingId(selectRenderingIdAfterReload);
								selectRenderingIdAfterReload = null;
								context.setActiveRecord(nsr);
								context.setSelectedRecords(
										nsr != null ? Collections.singletonList(nsr) : Collections.emptyList());
							}
							gridView.refresh();
							updateActions();
						}

					});
		} else {
			// A null parent empties the list, clears the selection and masks the view.
			records.clear();
			bufferedLoader.init(0);
			context.setSelectedRecords(Collections.emptyList());
			context.setActiveRecord(null);
			gridView.refresh();
			updateActions();
			Mask.mask(this, null);
		}
	}

	/**
	 * Lists the posts of the active row's person; choosing one fetches its parameters, stamps them
	 * with the chosen id and passes them to the change handler.
	 */
	private void onActionHistory() {
		CurrentPostViewSelectionDialog dialog = new CurrentPostViewSelectionDialog(context.getActiveRecord(),
				record -> record.getId(PERSON_FIELDNAME), record -> {
					return record.getText(PERSON_FIELDNAME);
				}, false, true);
		// An empty selection leaves the view unchanged.
		dialog.addSelectionHandler(sce -> {
			JobHistoryItem si = sce.getSelectedItem();
			if (si != null) {
				final String id = si.getId();
				StaffRpc.Async.getRendHistoryParams(id, new AsyncCallback<AppointmentContext>() {
					@Override
					public void onFailure(Throwable caught) {
						Application.getWorkspace().handleException(caught);
					}

					@Override
					public void onSuccess(AppointmentContext result) {
						result.setId(id);
						handleAppointmentChange(result);
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Sends the ids stored by the move action as an array, with the master context's active id as
	 * the target group.
	 */
	private void onActionInsert() {
		RpcRequest request = new RpcRequest(MODULE, "MoveObjects")
				.addParameter("ID", moveIds.toArray(new String[0]))
				.addParameter("ObjType", 2035)
				.addParameter("GroupID", masterContext.getActiveId());
		StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>() {

			// Runs on success and on failure alike: the stored ids are cleared and the parent is
			// asked to reselect the current active row.
			@Override
			protected void onAny(Void result, Throwable caught) {
				moveIds.clear();
				Record ar = context.getActiveRecord();
				handleReloadParentTable(ar != null ? ar.getText(RENDERING_ID_FIELDNAME) : null);
			}
		});
	}

	/**
	 * Only remembers the selected ids, replacing any earlier ones; nothing is sent until insert.
	 */
	private void onActionMove() {
		moveIds.clear();
		moveIds.addAll(RecordUtils.getIds(context.getSelectedRecords()));
	}

	/**
	 * With no active row the action does nothing.
	 */
	private void onActionSettings() {
		Record ar = context.getActiveRecord();
		if (ar != null) {
			new SettingsDialog(masterContext.getMasterActiveId(), ar.getRecordId(), false).show();
		}
	}

	/**
	 * Cancels the edit whenever cancelEdit returns true for the row and column.
	 */
	private void onBeforeStartEditRecordEvent(BeforeStartEditRecordEvent event) {
		event.setCancelled(cancelEdit(event.getModel(), event.getColumnMetadata()));
	}

	/**
	 * Applies each pending change to the modified row, then posts the changed values keyed by
	 * field name.
	 */
	private void saveRecord() {
		final Record mr = context.getModifiedRecord();
		Map<String, RecordValue> changes = new HashMap<String, RecordValue>(0);
		// Each change tag is a column id; when no column has that id, the tag itself is used as
		// the field name.
		for (Store.Change<Record, RecordValue> storeChange : context.getChanges().values()) {
			ColumnMetadata columnMetadata = ColumnMetadataUtils
					.getColumnMetadataById(context.getTableMetadata().getGrid().getColumns(),
							(String) storeChange.getChangeTag());
			// instead of tag (storeChange.getChangeTag()) use fieldname
			storeChange.modify(mr);
			changes.put(columnMetadata != null ? columnMetadata.getFieldName() : (String) storeChange.getChangeTag(),
					storeChange.getValue());
		}
		// The defaults set by createRecord are not store changes, so for a new row they are added
		// by hand unless the user edited them.
		if (mr.isNewRecord()) {
			if (!changes.containsKey(RATE_COUNT_FIELDNAME)) {
				changes.put(RATE_COUNT_FIELDNAME, mr.get(RATE_COUNT_FIELDNAME));
			}
			if (!changes.containsKey(JOB_MODE_FIELDNAME)) {
				changes.put(JOB_MODE_FIELDNAME, mr.get(JOB_MODE_FIELDNAME));
			}
		}

		StimateCommonRpc.Async.sendCommandReturnStimateIntermediateResponseParameter(
				stimateOldMapper.buildPostRequestParams(createBaseRequest(), changes, mr), null,
				new BaseAsyncCallback<StimateIntermediateResponseParameter>() {

					@Override
					protected void onAny(StimateIntermediateResponseParameter result, Throwable caught) {
						// This callback acts only on success; on failure the pending changes stay
						// in the context.
						if (caught == null) {
							clearUsavedChanges();
							// Merges the server response into the row before a new row is added to
							// the list.
							stimateOldMapper.merge(mr, result);
							if (mr.isNewRecord()) {
								// insert
								mr.setNewRecord(false);
								// A new row goes in at the position set by createRecord.
								records.add(mr.getIndex(), mr);
							}

							// A new row is inserted at its index, then all indexes are
							// renumbered to 0..size-1 so they match list positions.
							int size = records.size();
							for (int i = 0; i < size; i++) {
								// resort
								records.get(i).setIndex(i);
							}
							// A non-empty Message from the server is shown as a warning, but the
							// save still completes.
							String message = result.asString("Message");
							if (!Strings.isNullOrEmpty(message)) {
								Application.getWorkspace().warning("Предупреждение", message, null);
							}
							bufferedLoader.init(records.size());
							String renderingId = mr.getText(RENDERING_ID_FIELDNAME);
							// Without a rendering id only the grid is redrawn; with one, the
							// parent is asked to reload and select that row.
							if (Strings.isNullOrEmpty(renderingId)) {
								gridView.refresh();
							} else {
								handleReloadParentTable(renderingId);
							}
							updateActions();
						}
					}
				});
	}

	/**
	 * Settings, move and history need an active row; settings, move and insert are blocked while
	 * an edit is pending; and every action requires the context to be editable.
	 */
	private void updateActions(ActionsList actions) {
		Record ar = context.getActiveRecord();
		boolean notNull = ar != null;
		boolean modified = context.getModifiedRecord() != null;
		boolean editable = context.isEditable();
		actions.get(ACTION_SETTINGS).setEnabled(editable && notNull && !modified && enableSettings(ar));
		actions.get(ACTION_MOVE).setEnabled(editable && notNull && !modified && canMove(ar));
		// Insert needs ids stored by an earlier move.
		actions.get(ACTION_INSERT).setEnabled(editable && !moveIds.isEmpty() && !modified);
		actions.get(ACTION_HISTORY).setEnabled(editable && notNull && hasHistory(ar));
	}

}
