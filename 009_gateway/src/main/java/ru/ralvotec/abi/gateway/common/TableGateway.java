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
	 * oldIds lists the records to fetch again; requestTemplate supplies the common request
	 * settings.
	 */
	public RecordSetWrapper getRecordsById(RpcRequest request, RpcRequest requestTemplate, String[] oldIds, String newChannel);

	public void sendCommands(List<RpcRequest> requests);

	public <T> T sendCommandsWithResult(Class<T> resultClass, List<RpcRequest> requests, String commentary);

	public <T> StimateAsyncResponse<T> beginSendCommandWithResultAsync(Class<T> tResultType, RpcRequest requests, String commentary);
}
