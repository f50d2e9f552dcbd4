/*
 * Forwards the client's table RPC calls to TableGateway. The array-based methods turn their arrays
 * into lists for the gateway. The single-request sendCommand and sendCommandReturnRecordSet wrap
 * their request in a one-element array and reuse the array methods, so single and batch calls
 * share one path. RecordSet results are read from the "RecordSet" node, and RecordSetWrapper
 * results are read with a null node path.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;

@Service
public class TableRpcImpl implements TableRpc {

	@Autowired
	private TableGateway gateway;

	@Override
	public RecordSet create(RpcRequest[] rpc) {
		// Arrays.asList wraps the array without copying it and throws on a null array, so each
		// array parameter here must not be null.
		return gateway.create(Arrays.asList(rpc));
	}

	@Override
	public void sendCommands(RpcRequest[] rpc) {
		gateway.sendCommands(Arrays.asList(rpc));
	}

	@Override
	public RecordSet sendCommandsReturnRecordSet(RpcRequest[] rpc) {
		// The batch and single RecordSet methods, including the async one, all read the
		// "RecordSet" node.
		return gateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpc), "RecordSet");
	}

	@Override
	public void sendCommand(RpcRequest rpc) {
		// Wrapping the request in an array routes it through sendCommands, so both forms take the
		// same gateway path.
		sendCommands(new RpcRequest[] {rpc});
	}

	@Override
	public RecordSet sendCommandReturnRecordSet(RpcRequest rpc) {
		return sendCommandsReturnRecordSet(new RpcRequest[] {rpc});
	}
	
	@Override
	public StimateAsyncResponse<RecordSet> sendCommandReturnRecordSetAsync(RpcRequest rpc) {
		return gateway.beginSendCommandWithResultAsync(RecordSet.class, rpc, "RecordSet");
	}

	@Override
	public StimateAsyncResponse<RecordSetWrapper> sendCommandReturnRecordSetWrapperAsync(RpcRequest rpcRequest) {
		return gateway.beginSendCommandWithResultAsync(RecordSetWrapper.class, rpcRequest, null);
	}

	@Override
	public RecordSetWrapper sendCommandReturnRecordSetWrapper(RpcRequest rpcRequest) {
		return gateway.sendCommandsWithResult(RecordSetWrapper.class, Collections.singletonList(rpcRequest), null);
	}

	@Override
	public RecordSetWrapper sendCommandsReturnRecordSetWrapper(RpcRequest[] rpc) {
		return gateway.sendCommandsWithResult(RecordSetWrapper.class, Arrays.asList(rpc), null);
	}

	@Override
	public RecordSetWrapper getRecordsById(RpcRequest refreshRequest,
			RpcRequest getRecordsRequest, String[] recordIds, String prefix) {
		return gateway.getRecordsById(refreshRequest, getRecordsRequest, recordIds, prefix);
	}

	
}
