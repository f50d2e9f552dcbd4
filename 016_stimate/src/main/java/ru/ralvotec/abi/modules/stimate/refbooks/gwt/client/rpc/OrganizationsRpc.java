/*
 * Synchronous contract for organization RPC calls. It currently offers one call, which returns
 * table metadata for joined organizations of a given int object type.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

@RemoteServiceRelativePath( "OrganizationsRpc.rpc" )
public interface OrganizationsRpc extends RemoteService {
	
	OrganizationsRpcAsync Async = GWT.isClient() ? GWT.<OrganizationsRpcAsync>create( OrganizationsRpc.class ) : null;

	SimpleTableMetadata getJoinOrganizationsMetadata( int objType );
}
