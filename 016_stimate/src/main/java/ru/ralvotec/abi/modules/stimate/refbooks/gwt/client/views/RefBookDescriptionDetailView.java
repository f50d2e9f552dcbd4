/*
 * Text detail for a master record: it shows the record's text and saves edits with a SetNotes
 * command keyed by the record id, then refreshes the parent record set's record, or reloads the
 * text on failure.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseTextDetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;

public class RefBookDescriptionDetailView extends BaseTextDetailView {

	private String module;
	private Record masterRecord;
	private final RecordSetControl parentRecordSetControl;

	public RefBookDescriptionDetailView(String module, RecordSetControl parentRecordSetControl) {
		this.module = module;
		this.parentRecordSetControl = parentRecordSetControl;
	}

	@Override
	public void doLoadData(Record masterRecord) {
		// A null master is ignored, leaving the previous record and text in place.
		if(masterRecord != null) {
			this.masterRecord = masterRecord;
			// Literal two-character \n and four-character \r\n escapes become real CRLF line
			// breaks, e.g. a\nb becomes a, CRLF, b; a null text shows as empty.
			afterLoadData(masterRecord.getText() != null ? masterRecord.getText().replaceAll("\\\\n|\\\\r\\\\n", "\r\n") : "");
		}
	}

	@Override
	protected void rpcSave(String text, String htmlText, AsyncCallback<Void> saveCallback) {
		mask("Сохранение данных");
		RpcRequest request = new RpcRequest(module, "SetNotes")
									.addParameter("Text", text)
									.addParameter("GroupID", masterRecord.getRecordId());
		StimateCommonRpc.Async.sendCommandsReturnBoolean(request, null, "Result", new ClientAsyncCallback<Boolean>(this) {
			@Override
			protected void success(Boolean result) {
				parentRecordSetControl.refreshRecord();
				if(saveCallback != null) saveCallback.onSuccess(null);
			}
			@Override
			protected void failure(Throwable caught) {
				if(saveCallback != null) saveCallback.onFailure(caught);
				// After a failed save the text is reloaded from the stored record, discarding the
				// unsaved edit.
				loadData(masterRecord);
			}
		});
	}

}
