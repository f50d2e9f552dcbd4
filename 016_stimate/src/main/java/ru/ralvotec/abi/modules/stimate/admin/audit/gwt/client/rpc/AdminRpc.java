/*
 * GWT RPC contract for audit options, served at the relative path AdminRpc.rpc. Async is the
 * client proxy; it is created only when running on the client and is null elsewhere.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.admin.model.AuditOptions;

@RemoteServiceRelativePath("AdminRpc.rpc")
public interface AdminRpc extends RemoteService {

	AdminRpcAsync Async = GWT.isClient() ? (AdminRpcAsync) GWT.create(AdminRpc.class) : null;

	AuditOptions getAuditOptions();
	
}
