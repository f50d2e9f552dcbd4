/*
 * Builds a grid that shows the rows of one payroll table, and changes its behaviour by the object
 * type in the table metadata. The constructor first sets up a RecordSetContext. It then builds a
 * RecordSetControl whose requests all go to "tables"/"HandleTable" with the section, object type,
 * year, month and master group taken from the salary context. Last, it builds a GridRecordSetView2
 * whose column factory adds value lists, dialogs or parameter pickers to certain columns and makes
 * the view this container's widget. The DetailView methods pass straight to the control, while
 * updateActions and selectHandler respond to the control's events.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseDetailsPicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseSalaryContext;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;

public class PayrollDetailGrid extends SimpleContainer implements DetailView {

	/**
	 * Kept so the selection handler can check the object type after construction.
	 */
	private SimpleTableMetadata metadata;
	private RecordSetContext<SimpleTableMetadata> recordSetContext;
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridView;

	/**
	 * Its section, year, month and active master id are read each time a request is built, not
	 * once at construction.
	 */
	private final BaseSalaryContext context;

	public PayrollDetailGrid(SimpleTableMetadata metadata, BaseSalaryContext masterContext,
			RecordSetContext.MasterHandler masterRecordRefresher) {

		this.metadata = metadata;
		context = new BaseSalaryContext(metadata.getObjType(), masterContext);
		// Takes the first IsExcluded column from the grid metadata, so it expects the metadata for
		// this object type to contain one.
		if ("2640".equals(metadata.getObjType())) { // Col IsExcluded
			ColumnMetadata col = ColumnMetadataUtils.getColumnsMetadata(metadata.getGrid().getColumns(), "IsExcluded")
					.get(0);
			col.setStateBooleanRemap(11, 10);
		}

		// Each field is first built by the parent factory, and at most one branch below then
		// changes its cell, chosen by object type and field name. Any column that no branch
		// matches is returned unchanged.
		RecordSetGridColumnConfigsFactory columnConfigsFactory = new RecordSetGridColumnConfigsFactory() {
			@Override
			public RecordSetField createField(ColumnMetadata columnMetadata) {
				RecordSetField sf = super.createField(columnMetadata);
				if ("2640".equals(metadata.getObjType()) && "AbsenceMask".equals(columnMetadata.getFieldName())) {
					// The AbsenceMask list ignores the page info and the typed query, and loads
					// the whole list on every call.
					sf.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query,
								AsyncCallback<RecordValue[]> callback) {
							RpcRequest request = new RpcRequest("tables", "GetAbsenceList");
							SalaryRpc.Async.getColoredList(request, callback);
						}
					});
				} else if ("2644".equals(metadata.getObjType()) && "Source".equals(columnMetadata.getFieldName())) {
					sf.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query,
								AsyncCallback<RecordValue[]> callback) {
							// The Source list depends on the TimeRange id of the record now in the
							// cell, so each row can get a different list. The values come from the
							// "Items" raw attribute of the reply.
							RpcRequest request = new RpcRequest("ABLUtils", "GetRangeSourceList").addParameter("Range",
									sf.getCell().getRecord().getId("TimeRange"));
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Items",
									callback);
						}
					});
				} else if ("2644".equals(metadata.getObjType()) && "HourType".equals(columnMetadata.getFieldName())) {
					sf.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query,
								AsyncCallback<RecordValue[]> callback) {
							RpcRequest request = new RpcRequest("tables", "GetTimeCfgList");
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, null,
									callback);
						}
					});
					// The dialog gets the master section id once, when the field is created.
					sf.getCell().setCustomDialog(new WorkTimeDialog(masterContext.getSectionId()));
				} else if ("2646".equals(metadata.getObjType()) && "Info".equals(columnMetadata.getFieldName())) {
					sf.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query,
								AsyncCallback<RecordValue[]> callback) {
							// Like Source, the Info items are fetched for the WorkMode id of the
							// row being edited.
							RpcRequest request = new RpcRequest("schedule", "GetWorkModeItems")
									.addParameter("ID", sf.getCell().getRecord().getId("WorkMode"));
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, null,
									callback);
						}
					});
				} else if (("2644".equals(metadata.getObjType()) || "2640".equals(metadata.getObjType()))
						&& "CalcParams".equals(columnMetadata.getFieldName())) {
					// For CalcParams, each request for a picker builds a new one. It loads the
					// parameters for the row's record id and the column's details type, and writes
					// each edited parameter back to the same record.
					sf.getCell().setDetailsPickerProvider(new StimateFieldCell.DetailsPickerProvider() {
						@Override
						public BaseDetailsPicker getDetailsPicker() {
							return new BaseDetailsPicker() {
								@Override
								protected void loadPropertyStore(final AsyncCallback<ParamMetadata[]> callback) {
									RpcRequest request = new RpcRequest("tables", "GetObjectParamList")
											.addParameter("ID", sf.getCell().getRecord().getRecordId())
											.addParameter("ObjType", sf.getCell().getMetadata().getDetails());
									SalaryRpc.Async.getParamMetadata(request, null, callback);
								}

								@Override
								protected void setParamProperty(final StimateFieldProperty fp, final String id,
										final String text, Integer checkState, Integer listIndex, boolean textChanged,
										final AsyncCallback<RecordValueFiltered> callback) {
									// The parameter is found by its metadata header. TextChanged
									// is sent as "1" or "0". checkState and listIndex are not
									// sent.
									RpcRequest request = new RpcRequest("tables", "SetObjectParamValue")
											.addParameter("ID", sf.getCell().getRecord().getRecordId())
											.addParameter("ObjType", sf.getCell().getMetadata().getDetails())
											.addParameter("Name", fp.getMetadata().getHeader())
											.addParameter("ObjRef", id)
											.addParameter("TextChanged", textChanged ? "1" : "0")
											.addParameter("Text", text);
									SalaryRpc.Async.setObjectParamValue(request, callback);
								}
							};
						}
					});
				}
				return sf;
			}
		};

		recordSetContext = new RecordSetContext<>(metadata);
		recordSetContext.setAddIdToSaveRequest(true);
		recordSetContext.setAutoSave(true);
		// With no refresher given, the grid is not linked to a master record.
		if (masterRecordRefresher != null) {
			recordSetContext.setDetailization(masterRecordRefresher);
		}

		// The Fixed column can be edited only when the row has a RenderingID and the default
		// checker also allows it. For example, a row whose RenderingID is null keeps Fixed
		// read-only even where the default checker would allow editing. All other columns use the
		// default checker alone.
		recordSetContext.setEditCellChecker((record, columnMetadata) -> {
			if (Objects.equals("Fixed", columnMetadata.getFieldName())) {
				// возможность ручной корректировки отработки
				return record.getId("RenderingID") != null
						&& RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, columnMetadata);
			}
			return RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, columnMetadata);
		});

		// Every request from this builder gets the common parameters added from the context when
		// it is built, so a reload picks up the current master group.
		RpcRequestBuilder requestBuilder = new RpcRequestBuilder("tables", "HandleTable") {
			@Override
			protected RpcRequest addCommonParameters(RpcRequest request) {
				return super.addCommonParameters(request).addParameter("SectionID", context.getSectionId())
						.addParameter("ObjType", context.getObjType()).addParameter("Year", context.getYear())
						.addParameter("Month", context.getMonth()).addParameter("GroupID", context.getMasterActiveId());
			}
		};
		recordSetControl = new RecordSetControl(requestBuilder, recordSetContext) {
			@Override
			protected void onStateValueChangedEvent(StateValueChangedEvent event) {
				// Toggling Fixed skips the normal state handling. It sends FixupHourType with the
				// row's RenderingID and HourType ids, and a Value of 1 for Checked or 0 for any
				// other state.
				if (Objects.equals("Fixed", event.getMetadata().getFieldName())) {
					Record model = (Record) event.getModel();
					RpcRequest request = new RpcRequest("tables", "FixupHourType")
							.addParameter("RenderingID", model.getId("RenderingID"))
							.addParameter("Type", model.getId("HourType"))
							.addParameter("Value", event.getNewState() == StateBoxState.Checked ? 1 : 0);
					StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>() {
						@Override
						protected void onAny(Void result, Throwable caught) {
							// onAny runs on success and on failure alike, so the row is reloaded
							// from the server either way.
							recordSetControl.refreshRecord();
						}
					});
				} else {
					// State changes in any other column use the default handling.
					super.onStateValueChangedEvent(event);
				}
			}
		};

		RecordSetGridViewActionsSupport defaultActionsSupport = new RecordSetGridViewActionsSupport(recordSetControl);
		// The actions support calls updateActions to work out which toolbar actions are enabled.
		defaultActionsSupport.setActionsUpdater(this::updateActions);
		recordSetControl.addSelectionChangedHandler(this::selectHandler);

		// The view loads through the control's loader, so its loads use the request builder above.
		gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
		recordSetControl.setView(gridView);
		setWidget(gridView);
	}

	@Override
	public void clearData() {
		recordSetControl.clearData();
	}

	@Override
	public boolean isEditable() {
		return recordSetControl.isEditable();
	}

	@Override
	public void loadData(Record masterRecord) {
		// The master record is not used. The reload takes the master group from the context
		// through the request builder.
		recordSetControl.reload();
	}

	@Override
	public void setEditable(boolean editable) {
		recordSetControl.setEditable(editable);
	}

	private void updateActions(ActionsList actions) {
		Record active = recordSetControl.getSelectedItem();
		boolean notNull = active != null;
		// With no selection, notNull is false, so only a context that cannot be edited disables
		// everything.
		if (!recordSetContext.isEditable() || (notNull && active.isGroup())) {
			actions.disable();
		} else {
			actions.enable();
			boolean modified = recordSetControl.hasModifiedOrNewRecord();
			boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
			boolean canCreate = recordSetContext.isCanCreateRecords();
			// Create and delete need no unsaved record, while save and reject need one and a
			// selected row. For example, with a row edited and selected, create and delete are off
			// and save and reject are on.
			actions.get("create").setEnabled(!modified && canCreate);
			actions.get("delete").setEnabled(!modified && canDelete);
			actions.get("save").setEnabled(modified && notNull);
			actions.get("rejectChanges").setEnabled(modified && notNull);
		}
	}

	private void selectHandler(SelectionChangedEvent<Record> event) {
		// Only object type 2644 locks records.
		if (isAdditionalWorkTimeTable()) {
			lockRecordsWithDocument(event.getSelection());
		}
	}

	private boolean isAdditionalWorkTimeTable() {
		String objType = metadata.getObjType();
		return "2644".equals(objType);
	}

	/**
	 * Each selected row with a non-empty Document value gets lock status 2. Nothing in this class
	 * clears that status when the row is deselected.
	 */
	private void lockRecordsWithDocument(List<Record> selection) {
		if (selection != null) {
			selection.forEach(record -> {
				RecordValue value = record.get("Document");
				if (value != null && !value.isNullOrEmpty()) {
					record.setLockStatus(2);
				}
			});
		}
	}
}
