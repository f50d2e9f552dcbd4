/*
 * Grid record set view whose inline editing asks the server for a field's text before opening an
 * editor. startEditing sends a GetFieldText command for the cell's record and column through
 * TableRpc. It opens the editor only when that call succeeds. When a key press started the edit,
 * that key is kept and typed into the editor once it opens, since the editor appears later than
 * the key event.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.gwt.dom.client.NativeEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGridInlineEditing;

class PersonalGridRecordSetView2 extends GridRecordSetView2 {

	private class PersonalStimateGridInlineEditing extends StimateGridInlineEditing {
		// the key that starts editing, typed into the editor once it opens
		private NativeEvent keyPress;

		PersonalStimateGridInlineEditing(StimateGrid editableGrid) {
			super(editableGrid);
		}

		@Override
		protected void startEditingByKeyPress(NativeEvent evt) {
			// keyPress is set only while the superclass call runs, so startEditing sees a key only
			// when called from within it; every other start sees null.
			keyPress = evt;
			super.startEditingByKeyPress(evt);
			keyPress = null;
		}

		// requests the field text from the server before the editor is opened
		@Override
		public void startEditing(final Grid.GridCell cell) {
			// Copied to a local because the callback runs after startEditingByKeyPress has
			// returned and cleared the field.
			final NativeEvent key = keyPress;
			if (getEditableGrid() != null && getEditableGrid().isAttached() && cell != null) {
				final ColumnConfig<Record, ?> c = columnModel.getColumn(cell.getCol());
				final Record value = getEditableGrid().getStore().get(cell.getRow());
				// When the row has no record or the column has no editor, nothing is sent and no
				// editor opens. The editor is opened only from onSuccess.
				if (value != null && getEditor(c) != null) {
					TableRpc.Async.sendCommand(createGetFieldTextRequest(value, c), new ClientAsyncCallback<Void>() {
						@Override
						public void onSuccess(Void result) {
							PersonalStimateGridInlineEditing.super.startEditing(cell);
							if (key != null) {
								typeKeyIntoEditor(cell, key);
							}
						}
					});
				}
			}
		}

	}

	private StimateRuntimeContext context;

	PersonalGridRecordSetView2(StimateBufferedLoader stimateLoader, RecordSetContext<?> recordSetContext,
			ColumnConfigsFactory columnConfigsFactory, StimateRuntimeContext context) {
		super(stimateLoader, recordSetContext, columnConfigsFactory);
		this.context = context;
	}

	@Override
	protected StimateGridInlineEditing createStimateGridInlineEditing() {
		return new PersonalStimateGridInlineEditing(getGrid());
	}

	/**
	 * Builds the request from the runtime context and the record's id and index. The column must
	 * be a StimateColumnConfig, because it is cast to read the field name.
	 */
	private RpcRequest createGetFieldTextRequest(Record record, ColumnConfig<Record, ?> columnConfig) {
		RpcRequest rpcRequest = new RpcRequest("persons", "HandleTable");
		rpcRequest.addParameter("GroupID", context.getMasterActiveId());
		rpcRequest.addParameter("ObjType", context.getObjType());
		rpcRequest.addParameter("SectionID", context.getSectionId());
		rpcRequest.addParameter("ID", record.getRecordId());
		rpcRequest.addParameter("Tag", "1");
		rpcRequest.setCommand(new RpcCommand("GetFieldText"));
		rpcRequest.addCommandContent("FieldName", ((StimateColumnConfig) columnConfig).getFieldName());
		rpcRequest.addCommandContent("RecordIndex", record.getIndex());
		rpcRequest.addCommandContent("ForEdit", "1");
		return rpcRequest;
	}

}
