/*
 * Server-side RPC service for reference books, registered as a Spring bean with both gateways
 * injected. Most methods pass their arguments unchanged to RefBooksGateway and return its result
 * as is. getRefBooks converts the gateway's collection into an array for the client.
 * getNfaParameters goes through StimateCommonGateway instead, sending the single request as a
 * command and asking for the result as NfaParameters.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.RefBooksGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnParams;
import ru.ralvotec.abi.gateway.refbook.model.NfaParameters;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;

@Service
public class RefBooksServiceImpl extends BaseRpcServiceImpl implements RefBooksService {
	@Autowired
	private RefBooksGateway gateway;

	@Autowired
	private StimateCommonGateway commonGateway;

	@Override
	public ColumnParams getColumnParams(String module, String docId, String id) {
		return gateway.getColumnParams(module, docId, id);
	}

	@Override
	public RecordSet getHistory(String module, String token, String objtype, String id, String column) {
		return gateway.getHistory(module, token, objtype, id, column);
	}

	@Override
	public ParamsMetadata getParamPanelMetadata(String module, String groupId, String path, String prm) {
		return gateway.getParamPanelMetadata(module, groupId, path, prm);
	}

	@Override
	public RefBookMetadata getRefBookMetadata(String sectionId, String module, String objtype, String groupId) {
		return gateway.getRefBookMetadata(sectionId, module, objtype, groupId);
	}

	@Override
	public RefBook[] getRefBooks() {
		// Passing a zero-length array lets toArray allocate a RefBook array of exactly the
		// collection's size, so the RPC client receives a typed array rather than a collection.
		return gateway.getRefBooks().toArray(new RefBook[0]);
	}

	@Override
	public RecordValue getValueColumn(String module, String token, String objtype, String id, String column) {
		return gateway.getValueColumn(module, token, objtype, id, column);
	}

	@Override
	public NfaParameters getNfaParameters(RpcRequest request) {
		// The gateway takes a list of commands, so the lone request is wrapped in an immutable
		// one-element list; the third argument is passed as null.
		return commonGateway.sendCommandsWithResult(NfaParameters.class,
				Collections.singletonList(request), null);
	}
}
