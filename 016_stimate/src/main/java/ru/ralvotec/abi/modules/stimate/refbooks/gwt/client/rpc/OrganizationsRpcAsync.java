/*
 * Async mirror of OrganizationsRpc, with a SimpleTableMetadata callback.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

public interface OrganizationsRpcAsync {

	void getJoinOrganizationsMetadata( int objType, AsyncCallback<SimpleTableMetadata> callback );

}
