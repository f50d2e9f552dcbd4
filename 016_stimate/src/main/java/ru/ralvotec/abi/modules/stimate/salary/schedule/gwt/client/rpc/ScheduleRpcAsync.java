/*
 * Callback form of ScheduleRpc that client code actually calls: each method takes the synchronous
 * method's parameters plus an AsyncCallback that receives its return type later.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

public interface ScheduleRpcAsync {
	void getMetadata(AsyncCallback<SimpleTableMetadata> callback);
	void getWorkModeParams(String objId, AsyncCallback<ParamsMetadata> callback);
	void setParamObjectText(RpcRequest request, AsyncCallback<RecordValueFiltered> callback);
}
