/*
 * Async mirror of RefBooksService. Each method appends a callback whose type argument matches the
 * synchronous return type, for example RefBook[] for getRefBooks.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnParams;
import ru.ralvotec.abi.gateway.refbook.model.NfaParameters;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

public interface RefBooksServiceAsync {

	/**
	 * The call returns immediately; the reference books arrive later in the callback's onSuccess.
	 */
	void getRefBooks(AsyncCallback<RefBook[]> callback);

	void getParamPanelMetadata( String module, String groupId, String path, String prm, AsyncCallback<ParamsMetadata> callback);
	
	void getValueColumn( String module, String token, String objtype, String id, String column, AsyncCallback<RecordValue> callback);
	
	void getNfaParameters( RpcRequest request, AsyncCallback<NfaParameters> callback );

	void getHistory( String module, String token, String objtype, String id, String column, AsyncCallback<RecordSet> callback );

	void getColumnParams( String module, String docId, String id, AsyncCallback<ColumnParams> callback );

	void getRefBookMetadata( String sectionId, String module, String objtype, String groupId, AsyncCallback<RefBookMetadata> callback );
}
