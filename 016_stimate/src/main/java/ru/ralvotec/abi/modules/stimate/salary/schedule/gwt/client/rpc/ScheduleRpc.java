/*
 * Declares the server-side GWT RPC contract, reached at the relative path ScheduleService.rpc, for
 * the schedule screen. It covers loading table metadata, loading parameters for one object id, and
 * sending a generic request that returns a filtered record value.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

@RemoteServiceRelativePath("ScheduleService.rpc")
public interface ScheduleRpc extends RemoteService {
	/**
	 * The GWT.isClient() guard keeps GWT.create from running outside browser code; there the
	 * shared proxy is null, so only client code may call it.
	 */
	public static final ScheduleRpcAsync Async = GWT.isClient() ? GWT.<ScheduleRpcAsync>create(ScheduleRpc.class) : null;
	public SimpleTableMetadata getMetadata();
	public ParamsMetadata getWorkModeParams(String objId);
	public RecordValueFiltered setParamObjectText(RpcRequest request);
}
