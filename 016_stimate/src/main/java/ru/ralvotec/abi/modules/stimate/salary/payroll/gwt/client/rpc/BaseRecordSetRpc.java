/*
 * Client-side base for a record-set data source that turns each table operation into RpcRequest
 * commands and sends them through TableRpc.Async. Most requests target the module and token given
 * at construction. The filter request instead goes to a fixed documents/HandleDocument endpoint.
 * Each request also carries the parameters a subclass builds from the runtime context in
 * getParameters. Multi-step operations, such as reading a page after refresh, sort and filter, are
 * sent as one ordered batch, and results reach the caller only through its AsyncCallback.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;

public abstract class BaseRecordSetRpc implements RecordSetRpc {

	/**
	 * Fixed for the life of the instance and reused by every request builder below.
	 */
	protected final String module;
	protected final String token;
	protected final StimateRuntimeContext context;

	public BaseRecordSetRpc(String module, String token, StimateRuntimeContext context) {
		this.module = module;
		this.token = token;
		this.context = context;
	}

	@Override
	public void delete(String[] ids, AsyncCallback<RecordSet> callback) {
		TableRpc.Async.sendCommands(createDeleteRecordsRequests(ids), new AsyncCallback<Void>() {

			@Override
			public void onFailure(Throwable caught) {
				callback.onFailure(caught);
			}

			@Override
			public void onSuccess(Void result) {
				callback.onSuccess(null);
			}

		});
	}

	@Override
	public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback) {

		// Order matters: Refresh, then SortRecords, then ApplyFilter, with GetRecords last, so the
		// records are read after the other commands in the batch. A null config sends GetRecords
		// alone.
		List<RpcRequest> requests = new ArrayList<>();

		if (config != null && config.isCallRefresh()) {
			requests.add(createRefreshRequest());
		}
		if (config != null && config.getSortFields() != null) {
			requests.add(createSortRequest(config));
		}
		// посылаем фильтра (не null, например, при очистке фильтров)
		if (config != null && config.getColumnFilters() != null) {
			requests.add(createApplyFilterRequest(config));
		}

		RpcRequest request = new RpcRequest(module, token);
		request.setCommand(new RpcCommand("GetRecords"));
		// getParameters is called for each request, so each one gets its own merged parameter set.
		request.getParameters().putAll(getParameters(context));

		requests.add(request);

		TableRpc.Async.sendCommandsReturnRecordSet(requests.toArray(new RpcRequest[0]), callback);
	}

	@Override
	public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {

		RpcRequest request = createGetByIdsRequest(ids);

		TableRpc.Async.sendCommandsReturnRecordSet(new RpcRequest[] { request }, callback);
	}

	@Override
	public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId,
		AsyncCallback<StimateAsyncResponse<Void>> callback) {
		// DO NOTHING
	}

	@Override
	public void prepare(String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
		RpcRequest rpcRequest = new RpcRequest(module, token);
		rpcRequest.getParameters().putAll(getParameters(context));

		rpcRequest.setCommand(new RpcCommand("CreateRecord"));
		// Child=1 is added only when isChild is true; Key is siblingId either way.
		if (isChild) {
			rpcRequest.getCommand().addContent("Child", 1);
		}
		rpcRequest.getCommand().addContent("Key", siblingId);

		TableRpc.Async.sendCommandReturnRecordSet(rpcRequest, callback);
	}

	@Override
	public void put(RecordSet recordSet, String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {

		List<RpcRequest> list = new ArrayList<>();
		// With a null recordSet, a CreateRecord goes first, followed by a PostRecord that carries
		// null. Otherwise only the PostRecord is sent.
		if (recordSet == null) {
			RpcRequest rpcRequest = createCreateRecordRequest(siblingId, isChild);
			list.add(rpcRequest);
		}

		RpcRequest rpcRequest = createPostNewRecordRequest(recordSet);
		list.add(rpcRequest);

		TableRpc.Async.create(list.toArray(new RpcRequest[0]), callback);
	}

	@Override
	public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {

		RpcRequest rpcRequest = createUpdateRecordRequest(recordSet, id);

		// Uses the async-response variant and unwraps StimateAsyncResponse, so the caller still
		// receives a plain RecordSet.
		TableRpc.Async.sendCommandReturnRecordSetAsync(rpcRequest, new StimateAsyncResponseCallback<RecordSet>() {

			@Override
			protected void failure(Throwable caught) {
				callback.onFailure(caught);
			}

			@Override
			protected void success(StimateAsyncResponse<RecordSet> resultAsync) {
				callback.onSuccess(resultAsync.getResult());
			}
		});

	}

	protected RpcRequest createApplyFilterRequest(RecordSetConfig config) {
		// Uses the documents/HandleDocument pair instead of this instance's module and token.
		RpcRequest request = new RpcRequest("documents", "HandleDocument");
		request.getParameters().putAll(getParameters(context));

		request.setCommand(new RpcCommand("ApplyFilter"));
		// Copying the filter map keeps later changes to the config's map out of the queued
		// request.
		request.getCommand().addContent("Fields", new HashMap<>(config.getColumnFilters()));
		return request;
	}

	protected RpcRequest createCreateRecordRequest(String siblingId, boolean isChild) {
		RpcRequest rpcRequest = new RpcRequest(module, token);
		rpcRequest.getParameters().putAll(getParameters(context));

		rpcRequest.setCommand(new RpcCommand("CreateRecord"));
		if (isChild) {
			rpcRequest.getCommand().addContent("Child", 1);
		}
		rpcRequest.getCommand().addContent("Key", siblingId);
		return rpcRequest;
	}

	protected RpcRequest[] createDeleteRecordsRequests(String[] ids) {
		// Builds one DeleteRecord per id, addressed by key. ids must not be null, and an empty
		// array yields an empty batch.
		List<RpcRequest> requests = new ArrayList<>(ids.length);
		for (String id : ids) {
			RpcRequest rpcRequest = new RpcRequest(module, token);
			rpcRequest.getParameters().putAll(getParameters(context));

			rpcRequest.setCommand(new RpcCommand("DeleteRecord"));
			rpcRequest.getCommand().addContent("RecordKey", id);

			requests.add(rpcRequest);
		}
		return requests.toArray(new RpcRequest[0]);
	}

	protected RpcRequest createGetByIdsRequest(String[] ids) {
		RpcRequest request = new RpcRequest(module, token);
		request.getParameters().putAll(getParameters(context));

		request.setCommand(new RpcCommand("GetRecords"));
		request.getCommand().addContent("Keys", ids);
		return request;
	}

	protected RpcRequest createPostNewRecordRequest(RecordSet recordSet) {
		RpcRequest rpcRequest = new RpcRequest(module, token);
		rpcRequest.getParameters().putAll(getParameters(context));

		rpcRequest.setCommand(new RpcCommand("PostRecord"));
		rpcRequest.getCommand().addContent("recordSet", recordSet);
		// newRecord=1 marks an insert. createUpdateRecordRequest sends the same PostRecord with
		// Recordkey instead.
		rpcRequest.getCommand().addContent("newRecord", 1);
		return rpcRequest;
	}

	protected RpcRequest createRefreshRequest() {
		RpcRequest request = new RpcRequest(module, token);
		request.setCommand(new RpcCommand("Refresh"));
		request.getParameters().putAll(getParameters(context));
		return request;
	}

	protected RpcRequest createSortRequest(RecordSetConfig config) {
		RpcRequest request = new RpcRequest(module, token);
		request.getParameters().putAll(getParameters(context));

		request.setCommand(new RpcCommand("SortRecords"));
		request.getCommand().addContent("Fields", config.getSortFields());
		return request;
	}

	protected RpcRequest createUpdateRecordRequest(RecordSet recordSet, String id) {
		RpcRequest rpcRequest = new RpcRequest(module, token);
		rpcRequest.getParameters().putAll(getParameters(context));

		rpcRequest.setCommand(new RpcCommand("PostRecord"));
		rpcRequest.getCommand().addContent("recordSet", recordSet);
		rpcRequest.getCommand().addContent("Recordkey", id);
		return rpcRequest;
	}

	/**
	 * Supplied by subclasses. It is called once per request built, and the returned map is merged
	 * into that request's parameters.
	 */
	protected abstract HashMap<String, Object> getParameters(StimateRuntimeContext context);

}
