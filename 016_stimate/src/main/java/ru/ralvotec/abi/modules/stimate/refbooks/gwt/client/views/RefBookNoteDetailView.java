/*
 * Text detail that reads one column value of the master record over the reference-book RPC service
 * and saves edits as a change to that same column through the parent record set control.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookNoteDetailMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseTextDetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksServiceAsync;

public class RefBookNoteDetailView extends BaseTextDetailView {

	/**
	 * One service stub shared by all instances.
	 */
	private final static RefBooksServiceAsync refBooksRpc = RefBooksService.Async;

	private final RefBookNoteDetailMetadata metadata;
	private final RecordSetControl parentRecordSetControl;
	private final String module;
	private String objtype;
	private Record masterRecord;

	public RefBookNoteDetailView(final String module, String objType, final RefBookNoteDetailMetadata metadata, RecordSetControl parentRecordSetControl) {
		this.module =  module;
		this.metadata = metadata;
		this.objtype= objType;
		this.parentRecordSetControl = parentRecordSetControl;
	}

	@Override
	public void doLoadData(Record masterRecord) {
		// The record is stored even when null; a null load then only replaces the reference,
		// without masking or an RPC.
		this.masterRecord = masterRecord;
		if(masterRecord != null) {
			mask("Загрузка данных");
			// The column id is metadata.getId(); a null value loads as empty text.
			refBooksRpc.getValueColumn(module, "HandleTable", objtype, masterRecord.getRecordId(), metadata.getId(), new BaseAsyncCallback<RecordValue>(this) {
				@Override
				protected void success(RecordValue result) {
					afterLoadData(result != null ? result.getText() : "");
				}
			});
		}
	}

	@Override
	protected void rpcSave(final String text, String htmlText, AsyncCallback<Void> saveCallback) {
		// The parent control is given the text as a new value of column metadata.getId() on the
		// stored record, together with saveCallback.
		parentRecordSetControl.addChangeAndSaveWithCallback(masterRecord, metadata.getId(), new RecordValue(null, text), saveCallback);
	}

	@Override
	public void clearData() {
		super.clearData();
		masterRecord = null;
	}
}
