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

/**
 * Uses the same path as ClassifierRpc, so a single servlet serves both services.
 */
@RemoteServiceRelativePath( "RefBooksService.rpc" )
public interface RefBooksService extends RemoteService {
	/**
	 * A constant string shared by client code as a fixed token value.
	 */
	public static final String MasterToken = "HandleTable";
	
	/**
	 * The proxy is null outside client code, because GWT.create runs only there.
	 */
	RefBooksServiceAsync Async = GWT.isClient() ? GWT.<RefBooksServiceAsync>create( RefBooksService.class ) : null;

	RefBook[] getRefBooks();

	ParamsMetadata getParamPanelMetadata( String refBookName, String str, String searchString, String filter );
	
	RecordValue getValueColumn( String refBookName, String filterParams, String columnName, String filterValue, String localeId );

	NfaParameters getNfaParameters( RpcRequest request );

	RecordSet getHistory( String refBookName, String searchString, String columnName, String filter, String selectedDate );

	ColumnParams getColumnParams( String columnName, String refBookName, String searchString );
	
	RefBookMetadata getRefBookMetadata( String xml, String refBookName, String serverFilter, String filter );

}
