/*
 * Async mirror of ClassifierRpc. Each method adds a trailing callback typed with the synchronous
 * return type.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;

public interface ClassifierRpcAsync {

	void getClassifierMetadata( String module, String section, String reference, AsyncCallback<ClassifierMetadata> callback);

	void resetFilter( String reference, AsyncCallback<Void> callback);

	void getRecordsFromDB( String module, String reference, String parentId, AsyncCallback<RecordSet> callback );
}
