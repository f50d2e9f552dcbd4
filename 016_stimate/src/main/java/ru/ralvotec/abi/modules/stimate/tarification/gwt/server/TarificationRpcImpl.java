/*
 * Answers the tarification RPC on the server by handing a section's table-metadata request
 * straight to the injected tarification gateway and returning its result; Spring registers the
 * class as a service and autowires the gateway.
 */
package ru.ralvotec.abi.modules.stimate.tarification.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.tarification.TarificationGateway;
import ru.ralvotec.abi.modules.stimate.tarification.gwt.client.rpc.TarificationRpc;

@Service
public class TarificationRpcImpl extends BaseRpcServiceImpl implements TarificationRpc {

	@Autowired
	private TarificationGateway gateway;
	
	@Override
	public RefBookMetadata getTableMetadata(String sectionId) {
		return this.gateway.getTableMetadata(sectionId);
	}

}
