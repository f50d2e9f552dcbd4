/*
 * Async twin of TestSecuritySanboxRpc: each method takes the same arguments plus a callback that
 * receives the String result.
 */
package ru.ralvotec.abi.modules.security.sandbox.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface TestSecuritySanboxRpcAsync {

	public void allowForUserRole(String msg, AsyncCallback<String> callback);

	public void allowForAdminRole(String msg, AsyncCallback<String> callback);

	public void mustHaveSomePermission(String msg, AsyncCallback<String> callback);

	public void getUserDetails(AsyncCallback<String> callback);
}
