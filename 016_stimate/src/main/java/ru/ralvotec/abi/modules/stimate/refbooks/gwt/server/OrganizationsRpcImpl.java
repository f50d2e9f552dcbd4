/*
 * Passes the client's request for join-table metadata to OrganizationsGateway for the given object
 * type, keeping no state.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.impl.com.organizations.OrganizationsGateway;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.OrganizationsRpc;

@Service
public class OrganizationsRpcImpl implements OrganizationsRpc {

	@Autowired
	private OrganizationsGateway gateway;

	/**
	 * Calls the gateway method getOrganzationsJoinTableMetadata and returns its metadata
	 * unchanged.
	 */
	@Override
	public SimpleTableMetadata getJoinOrganizationsMetadata(int objType) {
		return gateway.getOrganzationsJoinTableMetadata(objType);
	}
}
