package ru.ralvotec.abi.gateway.common;

import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;

/**
 * Table operations built from lists of RPC requests.
 */
public interface TableGateway {

	public RecordSet create(List<RpcRequest> requests);

	/**
	 * The refresh request finds each of recordIds, with the optional prefix before it, and
	 * getRecordsRequest fetches the records found.
	 */
	public RecordSetWrapper getRecordsById(RpcRequest refreshRequest, RpcRequest getRecordsRequest, String[] recordIds, String prefix);

	public void sendCommands(List<RpcRequest> requests);

	public <T> T sendCommandsWithResult(Class<T> resultClass, List<RpcRequest> requests, String path);

	public <T> StimateAsyncResponse<T> beginSendCommandWithResultAsync(Class<T> tResultType, RpcRequest request, String path);
}
