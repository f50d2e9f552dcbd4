/*
 * Synchronous contract of the main reference-book service. It covers listing reference books and
 * fetching parameter-panel metadata, single column values, column history, column parameters, NFA
 * parameters and reference-book metadata. Most calls identify their data by module, token or
 * objtype, id and column strings.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnParams;
import ru.ralvotec.abi.gateway.refbook.model.NfaParameters;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

@RemoteServiceRelativePath( "RefBooksService.rpc" )
public interface RefBooksService extends RemoteService {
	/**
	 * This is a compile-time String constant, so the compiler copies its value into every class
	 * that reads it.
	 */
	public static final String MasterToken = "HandleTable";
	
	RefBooksServiceAsync Async = GWT.isClient() ? GWT.<RefBooksServiceAsync>create( RefBooksService.class ) : null;

	RefBook[] getRefBooks();

	ParamsMetadata getParamPanelMetadata( String module, String groupId, String path, String prm );
	
	RecordValue getValueColumn( String module, String token, String objtype, String id, String column );

	/**
	 * Unlike the other methods, this one takes a single RpcRequest object instead of separate
	 * string arguments.
	 */
	NfaParameters getNfaParameters( RpcRequest request );

	/**
	 * getHistory takes the same five arguments as getValueColumn but returns a RecordSet instead
	 * of a single RecordValue.
	 */
	RecordSet getHistory( String module, String token, String objtype, String id, String column );

	ColumnParams getColumnParams( String module, String docId, String id );
	
	RefBookMetadata getRefBookMetadata( String sectionId, String module, String objtype, String groupId );

}
