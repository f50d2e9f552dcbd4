/*
 * Declares a GWT RPC service at "StimateSecurityRpc.rpc" for changing and renewing passwords. Only
 * renewPassword declares GatewayException.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.shared.GatewayException;

@RemoteServiceRelativePath("StimateSecurityRpc.rpc")
public interface StimateSecurityRpc extends RemoteService {
	/**
	 * GWT.create returns the async proxy in client code only. Elsewhere this constant is null.
	 */
	StimateSecurityRpcAsync Async = GWT.isClient() ? GWT.create(StimateSecurityRpc.class) : null;

	void changePassword(String oldPassword, String newPassword);

	void renewPassword(String userName, String newPassword) throws GatewayException;
}
