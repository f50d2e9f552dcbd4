/*
 * Async twin of AdminRpc: the options arrive through the callback instead of as a return value.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.admin.model.AuditOptions;

public interface AdminRpcAsync {

	void getAuditOptions(AsyncCallback<AuditOptions> callback);
	
}
