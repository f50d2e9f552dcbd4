/*
 * Edits the attribute records of a document configuration by reusing the shared attributes editor,
 * bound to a fixed record-set id and to the master configuration context. createGrid adds two
 * behaviours to the base grid. A finished edit in the DataType column commits the changes at once.
 * A toggle of the HasColumn checkbox is intercepted and turned into a server command that deletes
 * the field's document column after confirmation or adds one, and then the row is reloaded.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;
import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * Редактор "Конфигуратор документов". Атрибуты документа
 */
public class DocumentFieldsEditor extends DocCfgAttributesEditor {

	private static final String HAS_COLUMN = "HasColumn";
	private static final String ON_CHANGE = "OnChange";
	private static final String ON_CHECK_OBJ_INFO = "OnCheckObjInfo";
	private static final String FIELD_NAME = "FieldName";
	private static final String DATA_TYPE = "DataType";
	private static final String CLSID_REF = "CLSIDRef";
	private static final String IMAGE_FIELD = "ImageField";
	private static final String CHECK_FIELD = "CheckField";
	private static final String CLSID_FIELD = "CLSIDField";
	private static final String OBJ_TYPE_FIELD = "ObjTypeField";
	/**
	 * Passed to the base constructor as its program-field list.
	 */
	private static final List<String> PROGRAM_FIELD_NAMES = Arrays.asList(ON_CHANGE, ON_CHECK_OBJ_INFO);

	/**
	 * Passed to the base constructor as its first field-name list, beside the program fields.
	 */
	private static final List<String> CB_FIELD_NAMES = Arrays.asList(
			FIELD_NAME,
			DATA_TYPE,
			CLSID_REF,
			IMAGE_FIELD,
			CHECK_FIELD,
			CLSID_FIELD,
			OBJ_TYPE_FIELD
	);

	public DocumentFieldsEditor(DocumentsConfigView.DocumentConfigContext masterContext) {
		// The master context passed here is what getContext().getMasterActiveId() later returns
		// for the DocCfgID of the column commands.
		super(new StimateRuntimeContext(String.valueOf(2370), masterContext), CB_FIELD_NAMES, PROGRAM_FIELD_NAMES);
	}
	
	@Override
	protected RecordSetGrid createGrid(RecordSetViewSupport rsvs, BaseRecordSetView.RecordModelLoader recordModelLoader, GridMetadata metadata, RecordSetGridColumnConfigsFactory columnConfigsFactory) {
		final RecordSetGrid grid =  super.createGrid(rsvs, recordModelLoader, metadata, columnConfigsFactory);
		grid.asAbiGrid().getGridEditing().addCompleteEditHandler(new CompleteEditEvent.CompleteEditHandler<Record>(){
			@Override
			public void onCompleteEdit(CompleteEditEvent<Record> event) {
				// Finds the edited column by index. The cast assumes every column is a
				// StimateColumnConfig; any other kind would throw ClassCastException.
				ColumnConfig<?, ?> cc = grid.getColumnModel().getColumn(event.getEditCell().getCol());
				String fieldName = ((StimateColumnConfig)cc).getFieldName();
				if (DATA_TYPE.equals(fieldName)) {
					// Only DataType edits are committed right away; edits in other columns stay
					// pending.
					grid.commitChanges();
				}
			}
		});
		grid.asAbiGrid().addHandler(new BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler() {
			
			@Override
			public void onBeforeStateValueChangedEvent(BeforeStateValueChangedEvent event) {
				if (HAS_COLUMN.equals(event.getMetadata().getFieldName())) {
					// Cancelling stops the local checkbox change, so the checkbox never changes on
					// its own and only the reloaded row from the server updates it.
					event.setCancelled(true);
					final Record record = (Record)event.getModel();
					// "1" means the field already has a column, so that case deletes it after
					// confirmation; any other value adds a column without asking.
					if ("1".equals(record.getId(HAS_COLUMN))) {
						//удаляем колонку
						Application.getWorkspace().confirm("Подтверждение", "Удалить колонку для поля", new Runnable(){
							@Override
							public void run() {
								RpcRequest rpcRequest = new RpcRequest("doccfg", "DelDocColumn");
								rpcRequest.addParameter("DocCfgID", getContext().getMasterActiveId());
								rpcRequest.addParameter("FieldName", record.getText(FIELD_NAME));
								StimateCommonRpc.Async.sendCommandWithBooleanResult(rpcRequest, new BaseAsyncCallback<Boolean>(){
									@Override
									public void success(Boolean result) {
										// The row is reloaded whether the command returned true or
										// false, so it always shows what the server holds.
										getGrid().updateRecord(record.getRecordId());
									}
								});
							}
						});
					} else {
						//добавляем колонку
						RpcRequest rpcRequest = new RpcRequest("doccfg", "AddDocColumn");
						rpcRequest.addParameter("DocCfgID", getContext().getMasterActiveId());
						rpcRequest.addParameter("FieldName", record.getText(FIELD_NAME));
						StimateCommonRpc.Async.sendCommandWithBooleanResult(rpcRequest, new BaseAsyncCallback<Boolean>(){
							@Override
							public void success(Boolean result) {
								getGrid().updateRecord(record.getRecordId());
							}
						});
					}
				}
			}
		}, BeforeStateValueChangedEvent.TYPE);
		return grid;
	}
	
	

}
