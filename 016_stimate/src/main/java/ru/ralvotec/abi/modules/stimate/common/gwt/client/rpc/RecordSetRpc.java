package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Data source of a record set view (grid or card): reads pages and records, creates, updates and
 * deletes records and runs tool buttons. Creating, copying, column filters and fast search are
 * optional; a source without them refuses (or finds nothing).
 */
public interface RecordSetRpc {

	void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback);

	void getByIds(String[] ids, AsyncCallback<RecordSet> callback);

	void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback);

	void delete(String[] ids, AsyncCallback<RecordSet> callback);

	void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId,
			AsyncCallback<StimateAsyncResponse<Void>> callback);

	/**
	 * Asks the server for a new record (its default values) before it is filled in.
	 */
	default void prepare(String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
		callback.onFailure(new UnsupportedOperationException("Создание записей не поддерживается"));
	}

	/**
	 * Stores a new record next to (or, with isChild, under) the sibling record.
	 */
	default void put(RecordSet recordSet, String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
		callback.onFailure(new UnsupportedOperationException("Создание записей не поддерживается"));
	}

	/**
	 * Reverts the record's unsaved changes; answers with the record as stored. A source without
	 * pending changes reads the record again.
	 */
	default void restore(String id, AsyncCallback<RecordSet> callback) {
		getByIds(new String[] { id }, callback);
	}

	default void copy(String[] ids, AsyncCallback<RecordSet> callback) {
		callback.onFailure(new UnsupportedOperationException("Копирование записей не поддерживается"));
	}

	default boolean isFilterSupported() {
		return false;
	}

	default void getFilterValues(String fieldName, AsyncCallback<RecordValue[]> callback) {
		callback.onSuccess(new RecordValue[0]);
	}

	/**
	 * Finds the key of the next record whose field starts with the text, after the selected record
	 * (null: from the start); null when nothing is found.
	 */
	default void fastSearchRecord(String fieldname, String text, String selectedRecordKey, AsyncCallback<String> callback) {
		callback.onSuccess(null);
	}
}
