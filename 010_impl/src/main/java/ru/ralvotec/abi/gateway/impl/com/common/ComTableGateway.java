/*
 * Sends lists of table commands and turns their results into RecordSet or RecordSetWrapper
 * objects, either synchronously or through a begin/end pair that shares the "_SARC" context keys.
 * create can feed the record set from earlier requests into the last request before sending it.
 * getRecordsById first resolves each record id to a row index with one request, then fetches one
 * record per distinct index with a second request.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class ComTableGateway extends DefaultComGateway implements TableGateway {

	@DispatchGatewayRequiring
	public void sendCommands(List<RpcRequest> rpcRequests) {
		sendListCommandIternal(rpcRequests);
	}

	@DispatchGatewayRequiring
	public RecordSet create(final List<RpcRequest> rpcRequests) {
		// Если у последнего запроса нет recordSet, он заполняется результатом предыдущих запросов
		if (rpcRequests.get(rpcRequests.size() - 1).getCommand().getCommandContent().get("recordSet") == null) {
			RpcRequest finalRequest = rpcRequests.get(rpcRequests.size() - 1);
			
			finalRequest.getCommand().getCommandContent().put("recordSet", commandsToRecordSet(rpcRequests.subList(0, rpcRequests.size() - 1)));
			
			return commandsToRecordSet(Collections.singletonList(finalRequest));
		}
		return commandsToRecordSet(rpcRequests);
	}
	
	@DispatchGatewayRequiring
	public <T> T sendCommandsWithResult(final Class<T> clazz, final List<RpcRequest> rpcRequests, final String path) {
		return sendCommandsWithResultInternal(clazz, rpcRequests, path);
	}
	
	private RecordSet commandsToRecordSet(final List<RpcRequest> rpcRequests) {
		// The record set is always read from the node at the path "RecordSet".
		return sendCommandsWithResultInternal(RecordSet.class, rpcRequests, "RecordSet");
	}
	
	@DispatchGatewayRequiring
	@StimateAsync
	public <T> StimateAsyncResponse<T> beginSendCommandWithResultAsync(final Class<T> clazz, final RpcRequest rpcRequest, final String path) {
		Map<String, String> contextData = new HashMap<>();
		// These keys must match the ones endSendCommandWithResultAsync reads from the call
		// context.
		contextData.put("className_SARC", clazz.getName());
		contextData.put("path_SARC", path);
		
		return sendCommandInternalAsync(rpcRequest, contextData);
	}
	
	@DispatchGatewayRequiring
	private <T> StimateAsyncResponse<T> endSendCommandWithResultAsync(final Node node, final StimateAsyncCallContext ctx) {
		final String path = ctx.getData().get("path_SARC");
		final String className = ctx.getData().get("className_SARC");
		
		StimateBinaryResponseObject so = StimateBinaryResponseReader.read(node).result();
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}
		
		if (so.exists()) {
			try {
				// There is no Void shortcut here, so any stored class name is loaded and the node
				// is converted to that class.
				return createStimateAsyncResponse((T) so.to(Class.forName(className)));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return createStimateAsyncResponse(null);
	}
	
	@DispatchGatewayRequiring
	public RecordSetWrapper getRecordsById(RpcRequest refreshRequest, RpcRequest getRecordsRequest, String[] recordIds, String prefix) {
		Set<Integer> indexes = new HashSet<>();
		for (String id : recordIds) {
			// The same refresh request object is reused for each id with key set to prefix plus
			// id, so prefix "R" and id "7" give "R7"; a null prefix counts as empty.
			refreshRequest.getCommand().addContent("key", (prefix == null ? "" : prefix) + id);
			// The indexes go into a set, so ids that resolve to the same row are fetched only
			// once. HashSet order is not defined, so the result order need not follow recordIds.
			indexes.add(sendCommandsWithResultInternal(RecordSetWrapper.class, Collections.singletonList(refreshRequest), null).getRecordIndex());
		}
		
		RecordSetWrapper rsw = null;
		RecordSetWrapper rswWithSet = null;
		List<Record> resultRecords = new ArrayList<>();
		// count is set to 1 once, so each fetch below asks for just the one row starting at
		// "first".
		getRecordsRequest.getCommand().addContent("count", 1);
		for (Integer index : indexes) {
			getRecordsRequest.getCommand().addContent("first", index);
			rsw = sendCommandsWithResultInternal(RecordSetWrapper.class, Collections.singletonList(getRecordsRequest), null);
			RecordSet rs = rsw.getRecordSet();
			if (rs != null) {
				rswWithSet = rsw;
				Record[] records = rs.getRecords();
				// Only the first record of each response is kept, and an empty or null array adds
				// nothing.
				if (!Lists.isNullOrEmpty(records)) {
					resultRecords.add(records[0]);
				}
			}
		}
		
		// The last response that has a record set is reused as the container for all collected records.
		// Empty recordIds give null.
		if (rswWithSet != null) {
			rswWithSet.getRecordSet().setRecords(resultRecords.toArray(new Record[0]));
			return rswWithSet;
		}
		
		// If no response carried a record set, the last response is returned as it is.
		return rsw;
	}
}
