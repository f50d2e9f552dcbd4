/*
 * Synchronous contract for classifier reference books: fetching classifier metadata, resetting a
 * reference's filter, and loading records under a parent id.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;

/**
 * This uses the same path as RefBooksService, so one endpoint receives calls for both interfaces.
 */
@RemoteServiceRelativePath( "RefBooksService.rpc" )
public interface ClassifierRpc extends RemoteService {
	
	ClassifierRpcAsync Async = GWT.isClient() ? GWT.<ClassifierRpcAsync>create( ClassifierRpc.class ) : null;

	ClassifierMetadata getClassifierMetadata( String module, String section, String reference );

	void resetFilter( String reference );

	RecordSet getRecordsFromDB( String module, String reference, String parentId );

}
