/*
 * Shows and edits the salary fund amount rows of one parent object in a single-selection grid,
 * keeping every row in memory. load sends one RPC, turns its "item" entries into Records
 * (splitting the raw Amount string into value and modifier) and its "Links" entry into a
 * code-to-codes map, then sizes the buffered loader, which pages straight from that in-memory
 * list. Cell edits are collected in the shared RecordSetContext; with auto-save on, each completed
 * edit triggers saveRecord, which posts the row and then reloads or hands the result to the owner.
 * The selectAfterLoad field carries the row to reselect across reloads started by save and cancel.
 * The owner's SalaryFundGridhandler hears the summed amount after each load, the save outcome and
 * the removal of the last row.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.HasSupportSelection;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.LogicSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.AmountDocumentsDialog;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.shared.util.Lists;

public class SalaryFundGrid extends CompositeLayout implements HasSupportSelection<Record> {
	private static final String AMOUNT_VALUE_FIELDNAME = "AmountValue";
	private static final String MODIFIER_FIELDNAME = "Modifier";
	/**
	 * skipNulls matters for the ModifiedFields list built in saveRecord, where null entries are
	 * dropped instead of joined.
	 */
	private static final Joiner JOINER_COMMA = Joiner.on(",").skipNulls();
	/**
	 * Joins the cleaned amount value and modifier into one "Amount" string; a null modifier is
	 * skipped, so amount "100" and no modifier give just "100".
	 */
	private static final Joiner JOINER_SPACE = Joiner.on(' ').skipNulls();
	private static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;
	
	private static final String MODULE = "amounts";
	private static final String CODE_FIELDNAME = "Code";
	/**
	 * The order here must match the RecordValue arrays built in load and createRecord, since
	 * values are matched to attributes by position. CalcParams and Amount have no grid column, so
	 * they stay hidden but still travel with each record.
	 */
	private static final String[] ATTRIBUTES = new String[] { "ID", CODE_FIELDNAME, "Range", "AmountValue", MODIFIER_FIELDNAME, "AmountText", "Rates",
			"EndDate", "Document", "CalcParams", "Amount" };

	/**
	 * Icon id returned by the external icon provider for rows linked to the active row's code.
	 */
	private static final String LEFT_BLUE_ARROW = "133";

	/**
	 * Column ids equal field names, so saveRecord's lookup of change tags by column id resolves
	 * back to these same field names.
	 */
	private static SimpleTableMetadata createTableMetadata() {
		SimpleTableMetadata stm = new SimpleTableMetadata("Фонд заработной платы", String.valueOf(2710));

		stm.setFields(ATTRIBUTES);

		GridMetadata grid = new GridMetadata();
		stm.setGrid(grid);

		grid.setColumns(new ColumnMetadata[] {
				new StimateFieldMetadataBuilder().id(CODE_FIELDNAME).fieldName(CODE_FIELDNAME).header("Наименование н/у")
						.dataType(2380).width(160).editStyle(EditStyle.comboBox, EditStyle.button).module("paytypes")
						.onList("true").editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("Range").fieldName("Range").header("Начало").dataType(2400)
						.width(90).editStyle(EditStyle.datePicker).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id(AMOUNT_VALUE_FIELDNAME).fieldName(AMOUNT_VALUE_FIELDNAME).header("Значение")
						.dataType(2)
						.width(80).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id(MODIFIER_FIELDNAME).fieldName(MODIFIER_FIELDNAME).header("Модификатор")
						.dataType(1).width(90)
						.editStyle(EditStyle.comboBox, EditStyle.inputNotAllowed).onList("true").editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("AmountText").fieldName("AmountText").header("Итоговое значение")
						.dataType(-1).width(150).editable(false).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("Rates").fieldName("Rates").header("Ставка").dataType(-1)
						.width(50).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("EndDate").fieldName("EndDate").header("Конец").dataType(2400)
						.width(90).editStyle(EditStyle.datePicker).editable(true).asColumnMetadata(),
				new StimateFieldMetadataBuilder().id("Document").fieldName("Document").header("Документ").dataType(2200)
						.width(160).module("documents").reference().editStyle(EditStyle.button).editable(true)
						.asColumnMetadata(), });

		return stm;
	}

	/**
	 * Serves pages and id lookups from the records list rather than from the server.
	 */
	private final StimateBufferedLoader bufferedLoader;

	private final GridRecordSetView2 gridView;
	private final LogicSelectionModel selectionModel = new LogicSelectionModel();
	/**
	 * Replaced on every successful load and sorted before the loader is sized; rows created with
	 * createRecord are never added to it.
	 */
	private final List<Record> records = new ArrayList<Record>(0);
	/**
	 * Maps a code id to the code ids linked to it, filled from the "Links" entry of the load
	 * response.
	 */
	private final FastMap<List<String>> links = new FastMap<List<String>>();
	private final Supplier<String> renderingIdProvider;
	private final SalaryFundGrid.SalaryFundGridhandler handler;
	private final String sectionId;

	private final RecordSetContext<SimpleTableMetadata> context;
	private final SimpleTableMetadata metadata;
	private String parentId;
	/**
	 * Record id to select after the next successful load; it is cleared once used, and null means
	 * select the first row.
	 */
	private String selectAfterLoad;
	/**
	 * Prefills the Range of new rows and supplies the Date of delete requests.
	 */
	private RecordValue dateValue;

	/**
	 * Builds the context with auto-save on, an icon provider and an edit checker, wires the
	 * create, save, delete and reject commands to the private methods, then builds the view. The
	 * widget stays masked until load is called with a non-null parent id.
	 */
	public SalaryFundGrid(String sectionId, Supplier<String> renderingIdProvider, SalaryFundGrid.SalaryFundGridhandler handler) {
		Preconditions.checkNotNull(handler);
		Preconditions.checkNotNull(renderingIdProvider);

		this.sectionId = sectionId;
		this.handler = handler;
		this.renderingIdProvider = renderingIdProvider;

		this.metadata = createTableMetadata();
		context = new RecordSetContext<>(metadata);
		context.setAutoSave(true);

		// Marks records linked to the code of the active record
		context.setExternalIconProvider(record -> {
			final Record activeRecord = context.getActiveRecord();
			if (activeRecord != null) {
				final String code = activeRecord.getId(CODE_FIELDNAME);
				// Codes without an entry in links, or an empty list, get no icon.
				List<String> codeLinks = links.get(code);
				if (!Lists.isNullOrEmpty(codeLinks)) {
					if (codeLinks.contains(record.getId(CODE_FIELDNAME))) {
						return new String[] { LEFT_BLUE_ARROW };
					}
				}
			}

			return null;
		});

		// The Code column is editable only while the row is new or has no code id or code text, so
		// an existing row's code cannot be replaced. All other columns pass this check, though
		// cancelEdit still requires the context to be editable.
		context.setEditCellChecker(((record, metadata) -> {
			if (Objects.equals(metadata.getFieldName(), CODE_FIELDNAME)) {
				return record.isNewRecord() || record.get(CODE_FIELDNAME) == null
						|| Strings.isNullOrEmpty(record.getText(CODE_FIELDNAME));
			}

			return true;
		}));

		GridViewActionsSupport actionsSupport = new GridViewActionsSupport(context);
		actionsSupport.createCommand(this::createRecord);
		actionsSupport.saveCommand(this::saveRecord);
		actionsSupport.deleteCommand(this::deleteRecord);
		actionsSupport.rejectChangesCommand(this::cancelRecord);

		// The loader is stored inline because the view needs it as a constructor argument.
		gridView = new GridRecordSetView2(bufferedLoader = createLoader(), context, createColumnConfigsFactory());
		gridView.setSingleSelectionMode();
		gridView.addHandlers(createHandler());
		gridView.setBorders(true);
		gridView.disableFastSearch();

		actionsSupport.setView(gridView);
		actionsSupport.setup();

		SimpleContainer container = new SimpleContainer();
		container.add(gridView);
		initWidget(container);
		
		mask(null);
	}

	@Override
	public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<Record> handler) {
		return selectionModel.addSelectionChangedHandler(handler);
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

	/**
	 * Drops any unsaved edit first. With a parent id it unmasks and fetches the rows
	 * asynchronously; with null it empties the grid, masks it and reports a null amount.
	 */
	public void load(String parentId, RecordValue dateValue) {
		this.parentId = parentId;
		this.dateValue = dateValue;
		clearUsavedChanges();
		if (parentId != null) {
			Mask.forceUnmask(SalaryFundGrid.this);
			RpcRequest request = new RpcRequest(MODULE, "GetRendBaseValuesList")
					.addParameter("ObjType", 2710)
					.addParameter("ObjRef", parentId);
			
			StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] { request }, null, new BaseAsyncCallback<StimateIntermediateResponseParameter>() {
				@Override
				protected void success(StimateIntermediateResponseParameter result) {
					records.clear();
					links.clear();

					for (Entry<String, StimateIntermediateResponseParameter> e : result.asMap().entrySet()) {
						// Keys starting with "item" become rows, and the rest of the key becomes
						// the row index, so "item3" gives index 3; a non-numeric remainder makes
						// Integer.parseInt throw.
						if(e.getKey().startsWith("item")) {
							Record record = new Record();
							StimateIntermediateResponseParameter value = e.getValue();
							
							String amountText = value.asString("AmountText");
							String amountField = value.asString("Amount");
							String amount = null;
							String modifier = null;

							// The raw Amount string is split on spaces into value and modifier. If
							// it equals AmountText and is a single word, it counts as a value only
							// when it contains a comma: "12,5" gives value "12,5" with no
							// modifier, while a word without a comma becomes the modifier.
							// Otherwise the first word is the value and the second the modifier,
							// so "12,5 X" gives "12,5" and "X", and any further words are ignored.
							if(!Strings.isNullOrEmpty(amountField)) {								
								String[] parts = amountField.split(" ");
								
								if (Objects.equals(amountField, amountText) && parts.length == 1) {
									if(parts[0].indexOf(',')+1 > 0) {
										amount = parts[0];
									} else {
										modifier = parts[0];
									}
								} else {
									if(parts.length > 0) {
										amount = parts[0];
									}
									
									if(parts.length > 1) {
										modifier = parts[1];
									}									
								}
							}
								
							record.setData(new RecordValue[] { 
									new RecordValue(null, value.asString("ID")), 
									new RecordValue(value.asString(CODE_FIELDNAME), value.asString("CodeText")), 
									new RecordValue(null, value.asString("Range")),
									new RecordValue(null, amount),
									new RecordValue(null, modifier),
									new RecordValue(null, value.asString("AmountText")),
									new RecordValue(null, value.asString("Rates")),
									new RecordValue(null, value.asString("EndDate")),
									new RecordValue(value.asString("Document"), value.asString("DocumentText")),
									new RecordValue(null, value.asString("CalcParams")),
									new RecordValue(null, value.asString("Amount"))
							});

							record.setAttributes(ATTRIBUTES);
							record.setIndex(Integer.parseInt(e.getKey().replace("item", "")));
							
							records.add(record);
							
						} else if("Links".equals(e.getKey())) {
							// Each child key of "Links" maps to the list of its own child keys;
							// the nested values themselves are ignored.
							for (Entry<String, StimateIntermediateResponseParameter> l : e.getValue().asMap().entrySet()) {
								List<String> linkList = new ArrayList<>(0);
								for (Entry<String, StimateIntermediateResponseParameter> ll : l.getValue().asMap().entrySet()) {
									linkList.add(ll.getKey());
								}
								links.put(l.getKey(), linkList);
							}
						}
					}

					// Rows are put in comparator order before the loader is sized, so row order
					// does not depend on the order of the response map.
					Collections.sort(records, HistoryGrid.RECORD_INDEX_COMPARATOR);
					
					// Sizes the buffered loader so the view asks only for offsets inside records.
					bufferedLoader.init(records.size());
					
					// Without a pending id, the first row becomes active, or there is no selection
					// when the list is empty.
					if(selectAfterLoad == null) {
						if(records.size() > 0) {
							Record active = records.get(0);
							context.setActiveRecord(active);
							context.setSelectedRecords(Collections.singletonList(active));
						} else {
							context.setActiveRecord(null);
							context.setSelectedRecords(Collections.<Record> emptyList());
						}
					} else {
						// An id that is no longer present leaves the selection empty.
						Record selectedRecord = getRecordById(selectAfterLoad);
						selectAfterLoad = null;
						
						context.setActiveRecord(selectedRecord);
						context.setSelectedRecords(
								selectedRecord != null ? Collections.singletonList(selectedRecord) : Collections.<Record> emptyList());
					}
					
					// Outside listeners learn of the new selection through the logic selection
					// model, not from the view.
					selectionModel.fireEvent(new SelectionChangedEvent<Record>(context.getSelectedRecords()));

					gridView.refresh();
					updateActions();
					
					// Reports the sum of all row amounts, for example "0" when there are no rows.
					handler.afterLoad(tryCalculateAmount());
				}
			});
		} else {
			// Clears the same state the success branch rebuilds, so the grid shows nothing for a
			// missing parent.
			records.clear();
			links.clear();
			bufferedLoader.init(0);
			context.setSelectedRecords(Collections.<Record> emptyList());
			context.setActiveRecord(null);
			selectionModel.fireEvent(new SelectionChangedEvent<Record>(context.getSelectedRecords()));
			gridView.refresh();
			updateActions();
			
			Mask.mask(this, null);
			handler.afterLoad(null);
		}
	}

	private void updateActions() {
		context.updateActions();
	}

	/**
	 * Returns true when the edit must be cancelled: either the context is read-only, or the cell
	 * checker rejects the cell; RecordUtils.canEdit applies only when no checker is set, whereas
	 * the constructor always sets one.
	 */
	private boolean cancelEdit(final Record model, final ColumnMetadata columnMetadata) {
		return !context.isEditable() || (context.getEditCellChecker() != null ? !context.getEditCellChecker().isEditable(model, columnMetadata) : !RecordUtils.canEdit(model));
	}

	/**
	 * For an unsaved new row, reloads with the first stored row selected, or tells the owner as if
	 * the last row were deleted when none are stored. For an existing row, reloads and reselects
	 * it; load's clearUsavedChanges discards the pending edit.
	 */
	private void cancelRecord() {
		Record selected = getSelectedItem();
		if(selected.isNewRecord()) {
			if(records.size()>0) {
				selectAfterLoad = records.get(0).getRecordId();
				load(parentId, dateValue);
			} else {
				handler.afteLastDelete();
			}
		} else {
			selectAfterLoad = selected.getRecordId();
			load(parentId, dateValue);
		}
	}

	/**
	 * Resets the collected changes only when the modified record switches to a different loader
	 * id, so edits to the same row accumulate.
	 */
	private void checkModifiedRecord(final Record modifiedModel) {
		if (context.getModifiedRecord() == null
				|| !Objects.equals(bufferedLoader.getRecordId(context.getModifiedRecord()),
						bufferedLoader.getRecordId(modifiedModel))) {
			context.setModifiedRecord(modifiedModel);
			context.getChanges().clear();
		}
	}

	private void clearUsavedChanges() {
		context.setModifiedRecord(null);
		context.getChanges().clear();
	}

	/**
	 * Customises three fields: Code gets a server-side filter before its lookup, Modifier gets its
	 * value list, and Document gets a dialog.
	 */
	private RecordSetGridColumnConfigsFactory createColumnConfigsFactory() {
		return new RecordSetGridColumnConfigsFactory() {
			@Override
			public RecordSetField createField(ColumnMetadata columnMetadata) {
				final String fieldName = columnMetadata.getFieldName();
				final RecordSetField field = super.createField(columnMetadata);
				if (CODE_FIELDNAME.equals(fieldName)) {
					// Before the Code lookup runs, sends SetPayTypeFilter to the column's module;
					// onAny continues the lookup whether or not that request succeeded.
					field.getCell().setDemandParamsProvider((metadata, callback) -> {
						RpcRequest rpcRequest = new RpcRequest(columnMetadata.getEditor().getEditorConfig().getModule(), "SetPayTypeFilter")
								.addParameter("ObjType", columnMetadata.getDataType())
								.addParameter("Include", 16)
								.addParameter("Exclude", 32);
						StimateCommonRpc.Async.sendCommand(rpcRequest, new BaseAsyncCallback<Void>() {
							@Override
							protected void onAny(Void result, Throwable caught) {
								callback.onSuccess(null);
							}
						});
					});
				} else if(MODIFIER_FIELDNAME.equals(fieldName)) {
					// Modifier values are fetched on each load, ignoring the paging info and
					// query. Each entry's Text becomes a value with a null id, and on failure an
					// empty list is returned so the combo box still completes.
					field.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query, final AsyncCallback<RecordValue[]> callback) {
							RpcRequest request = new RpcRequest("amounts", "GetAmountModesList");
							StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] { request }, null, new BaseAsyncCallback<StimateIntermediateResponseParameter>() {
								@Override
								protected void onAny(StimateIntermediateResponseParameter result, Throwable caught) {
									if(caught == null) {
										List<RecordValue> values = new ArrayList<>(0);
										for (Entry<String, StimateIntermediateResponseParameter> e : result.asMap().entrySet()) {
											values.add(new RecordValue(null, e.getValue().asString("Text")));
										}
										callback.onSuccess(values.toArray(new RecordValue[0]));
									} else {
										callback.onSuccess(new RecordValue[0]);
									}
								}
							});
						}
					});					
				} else if("Document".equals(fieldName)) {
					// The dialog receives the code id of the row being edited through a supplier,
					// so it reads the value when opened rather than now.
					field.getCell().setCustomDialog(new AmountDocumentsDialog(sectionId, () -> field.getCell().getRecord().getId(CODE_FIELDNAME), renderingIdProvider));
				}
				
				return field;
			}
		};

	}

	/**
	 * Routes the view's events into the context and the outside selection model.
	 */
	private ViewHandler createHandler() {
		return new ViewHandler() {
			
			@Override
			public void onBeforeStartEditRecordEvent(BeforeStartEditRecordEvent event) {
				SalaryFundGrid.this.onBeforeStartEditRecordEvent(event);

			}

			@Override
			public void onCompleteEdit(CompleteEditEvent event) {
				if (context.isAutoSave()) {
					// Deferring lets the current edit finish before saveRecord reads the context's
					// modified record and changes.
					Scheduler.get().scheduleDeferred(() -> saveRecord());
				}
			}

			@Override
			public void onRecordChange(StoreRecordChangeEvent<Record> event) {
				Store<Record>.Record storeRecord = event.getRecord();
				// A store record with no changes clears pending edit state. Otherwise it becomes
				// the modified record and each change is keyed by its change tag, the column id.
				if (storeRecord.getChanges().isEmpty()) {
					clearUsavedChanges();
				} else {
					context.setModifiedRecord(storeRecord.getModel());

					for (Store.Change<Record, ?> change : storeRecord.getChanges()) {
						context.getChanges().put((String) change.getChangeTag(), (Store.PropertyChange<Record, RecordValue>) change);
					}
				}

				updateActions();

			}

			@Override
			public void onSelectionChanged(SelectionChangedEvent<Record> event) {
				// Copies the view's selection into the context. The deferred refresh redraws link
				// arrows, since the icon provider depends on the active row.
				context.setActiveRecord(gridView.getSelectedItem());
				context.setSelectedRecords(gridView.getSelectedItems());

				selectionModel.fireEvent(event);
				updateActions();
				
				Scheduler.get().scheduleDeferred(() -> gridView.refresh());
			}

		};
	}

	private StimateBufferedLoader createLoader() {
		return new StimateBufferedLoader() {
			@Override
			public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
				// Returns a view of records; offset plus count must not exceed its size, which
				// init in load keeps the view within.
				callback.onSuccess(records.subList(offset, offset + count));
			}

			@Override
			public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
				// Scans records in order and stops once as many rows as requested are found.
				// Unknown ids are skipped, and the result follows list order, not request order.
				List<Record> resultRecords = new ArrayList<>();

				Record r;
				for (Iterator<Record> it = records.iterator(); it.hasNext();) {
					r = it.next();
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
	 * Builds a blank row whose Range is prefilled from dateValue and whose index copies the
	 * selected row's (0 when none). It then restarts change tracking and hands the row to the view
	 * as the new record, without adding it to records.
	 */
	private void createRecord() {
		Record selected = getSelectedItem();
		Record newRecord = new Record();
		
		newRecord.setData(new RecordValue[] { 
				new RecordValue(), new RecordValue(), 
				dateValue, new RecordValue(), new RecordValue(), 
				new RecordValue(), new RecordValue(), new RecordValue(),
				new RecordValue(), new RecordValue(), new RecordValue()
		});
		
		newRecord.setNewRecord(true);
		newRecord.setAttributes(ATTRIBUTES);
		newRecord.setIndex(selected != null ? selected.getIndex() : 0);
		
		checkModifiedRecord(newRecord);
		context.setSelectedRecords(Collections.singletonList(newRecord));
		context.setActiveRecord(newRecord);
		
		gridView.refresh();
		gridView.setNewRecord(newRecord);
	}
	
	private void deleteRecord() {
		Application.getWorkspace().confirm(MESSAGES.deleteConfirmHeading(), MESSAGES.deleteConfirmRecordText(), this::deleteRecordInternal);
	}

	/**
	 * Deletes the selected row by its record id, with the date text from dateValue. After any
	 * reply, success or failure, it tells the owner if this was the only row and otherwise
	 * reloads.
	 */
	private void deleteRecordInternal() {
		Record selected = getSelectedItem();
		RpcRequest request = new RpcRequest("amounts", "CodeDelete")
				.addParameter("ObjType", 2010)
				.addParameter("ObjRef", selected.getRecordId())
				.addParameter("Date", dateValue.getText());

		StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>() {
			@Override
			protected void onAny(Void result, Throwable caught) {
				if(records.size() == 1) {
					handler.afteLastDelete();
				} else {
					load(parentId, dateValue);
				}
			}
		});
	}

	/**
	 * Removes the bracketed marker wherever it appears, so "100" plus the marker gives "100"; null
	 * or empty input gives "".
	 */
	private String getClearAmountText(String text) {
		if(!Strings.isNullOrEmpty(text)) {
			return text.replace("[авторасчет]", "");
		}
		
		return "";
	}

	/**
	 * Returns the text between the first '(' and the following ')', so "Name (X)" gives "X"; text
	 * without '(' is returned whole, and null or empty gives null.
	 */
	private String getClearModifier(String text) {
		if(!Strings.isNullOrEmpty(text)) {
			if(text.indexOf('(')+1 > 0) {
				return text.substring(text.indexOf('(') + 1, text.indexOf(')'));
			}
			
			return text;
		}
		
		return null;
	}


	/**
	 * Prefers the id of a pending change over the record's stored id.
	 */
	private String getIdValue(String fieldname, Record mr, final Map<String, RecordValue> changes) {
		return !changes.containsKey(fieldname) ? mr.getId(fieldname) : changes.get(fieldname).getId();
	}
	
	/**
	 * Linear scan by record id; returns null when nothing matches, and id must not be null.
	 */
	private Record getRecordById(String id) {
		for (Record r : records) {
			if(id.equals(r.getRecordId())) {
				return r;
			}
		}
						
		return null;
	}
	
	/**
	 * A pending change mapped to null yields null rather than falling back to the record's text.
	 */
	private String getTextValue(String fieldname, Record mr, final Map<String, RecordValue> changes) {
		if(changes.containsKey(fieldname)) {
			RecordValue value = changes.get(fieldname);
			return value != null ? value.getText() : null;
		}
			
		return mr.getText(fieldname);
	}
	
	private void onBeforeStartEditRecordEvent(BeforeStartEditRecordEvent event) {
		event.setCancelled(cancelEdit(event.getModel(), event.getColumnMetadata()));
	}

	/**
	 * Does nothing without a modified record. It turns context changes into a field-keyed map,
	 * then sends every field, taking changed values from the map and the others from the record.
	 */
	private void saveRecord() {
		final Record mr = context.getModifiedRecord();
		
		if(mr == null) {
			return;
		}
		
		Map<String, RecordValue> changes = new HashMap<>(0);
		
		for (Store.Change<Record, RecordValue> storeChange : context.getChanges().values()) {
			final ColumnMetadata columnMetadata = ColumnMetadataUtils.getColumnMetadataById(context.getTableMetadata().getGrid().getColumns(), (String) storeChange.getChangeTag());
			// Change tags are column ids; tags with no matching column are kept as they are.
			changes.put(columnMetadata != null ? columnMetadata.getFieldName() : (String) storeChange.getChangeTag(), storeChange.getValue());	
		}
		
		Set<String> modifiedFields = new HashSet<>(changes.keySet());

		// A changed code also marks its text field as modified, since both are sent.
		if (modifiedFields.contains(CODE_FIELDNAME)) {
			modifiedFields.add(CODE_FIELDNAME + "Text");
		}
		
		// Amount value and modifier are sent to the server as a single "Amount" field
		if (modifiedFields.contains(MODIFIER_FIELDNAME)) {
			modifiedFields.add("Amount");
			modifiedFields.remove(MODIFIER_FIELDNAME);
		}
		
		if(modifiedFields.contains(AMOUNT_VALUE_FIELDNAME)) {
			modifiedFields.add("Amount");
			modifiedFields.remove(AMOUNT_VALUE_FIELDNAME);
		}
		
		// A new row is sent with ID "0" and State "Insert"; an existing row keeps its ID and a
		// null State. Amount joins the cleaned value and modifier, so "100" and "Name (X)" become
		// "100 X".
		RpcRequest request = new RpcRequest(MODULE, "ValuesBeforeOperation")
			.addParameter("ObjRef", renderingIdProvider.get())
			.addParameter("Range", getTextValue("Range", mr, changes))
			.addParameter("EndDate", getTextValue("EndDate", mr, changes))
			.addParameter("CalcParams", mr.getText("CalcParams"))
			.addParameter("ID", mr.isNewRecord() ? "0" : mr.getText("ID"))
			.addParameter("Rates", getTextValue("Rates", mr, changes))
			.addParameter(CODE_FIELDNAME, getIdValue(CODE_FIELDNAME, mr, changes))
			.addParameter(CODE_FIELDNAME + "Text", getTextValue(CODE_FIELDNAME, mr, changes))
			.addParameter("Document", getIdValue("Document", mr, changes))
			.addParameter("Amount", JOINER_SPACE.join(getClearAmountText(getTextValue(AMOUNT_VALUE_FIELDNAME, mr, changes)), getClearModifier(getTextValue(MODIFIER_FIELDNAME, mr, changes))))
			.addParameter("AmountText", mr.getText("AmountText"))
			.addParameter("Options", 0)
			.addParameter("ModifiedFields", JOINER_COMMA.join(modifiedFields))
			.addParameter("Operation", "Post")
			.addParameter("State", mr.isNewRecord() ? "Insert" : null)
			.addParameter("Pasting", 0)
			.addParameter("BaseID", parentId);

		StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] {request}, null, new BaseAsyncCallback<StimateIntermediateResponseParameter>() {			
			@Override
			protected void onAny(StimateIntermediateResponseParameter result, Throwable caught) {
				if(caught == null) {
					// The returned ObjRef becomes the row to select after the next reload.
					selectAfterLoad = result.asString("ObjRef");
					String baId = result.asString("BaseAmountID");
					// Util.parseInt falls back to 1000 for a non-numeric id, so a value such as
					// "5" goes to afterSave without reloading, while "abc" or "1200" triggers a
					// reload.
					if(!Strings.isNullOrEmpty(baId) && Util.parseInt(baId, 1000) < 1000) {
						handler.afterSave(result.asString("BaseAmountID"));
					} else {
						load(parentId, dateValue);
					}
					// Any server message is shown as a warning on both the afterSave and the
					// reload paths.
					String message = result.asString("Message");
					if(!Strings.isNullOrEmpty(message)) {
						Application.getWorkspace().warning("Предупреждение", message, null);
					}
				} else {
					// A failed request reports a null base amount id to the owner.
					handler.afterSave(null);
				}				
			}
		});
	}
	
	/**
	 * Sums the amounts of all loaded rows; an empty list gives BigDecimal.ZERO, and toPlainString
	 * keeps the result free of exponent notation.
	 */
	private String tryCalculateAmount() {
		BigDecimal sum = records.stream().map(this::getAmountFromRecord).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		return sum.toPlainString();
	}
	
	/**
	 * When AmountText differs from the raw Amount, the Amount text is removed from it and the rest
	 * is parsed: Amount "10 X" and AmountText "10 X 1500,5" leave "1500,5", which becomes 1500.5.
	 * Equal strings are parsed whole, and unparsable text counts as zero.
	 */
	private BigDecimal getAmountFromRecord(Record record) {
		String amountText = record.getText("AmountText");
		String amount = record.getText("Amount");
		if(Strings.isNullOrEmpty(amount) || Strings.isNullOrEmpty(amountText)) return BigDecimal.ZERO;
		final String target;
		
		if(!amountText.equals(amount)) {		
			target = amountText.replace(amount, "").trim();
		} else {
			target = amountText;
		}
		
		try {
			return new BigDecimal(target.replace(",", "."));
		} catch(NumberFormatException e) {
			return BigDecimal.ZERO;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Combines every listener interface the view needs, so one object can be passed to
	 * addHandlers.
	 */
	private interface ViewHandler extends RecordSetView2.RecordSetViewHandler, SelectionChangedEvent.SelectionChangedHandler<Record>, StoreRecordChangeEvent.StoreRecordChangeHandler<Record>, CompleteEditEvent.CompleteEditHandler, BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler {

	}

	/**
	 * Implemented by the owner to react to loads, saves and removal of the last row.
	 */
	public static interface SalaryFundGridhandler {
		void afteLastDelete();

		void afterLoad(String amount);

		void afterSave(String baseAmountId);
	}
}
