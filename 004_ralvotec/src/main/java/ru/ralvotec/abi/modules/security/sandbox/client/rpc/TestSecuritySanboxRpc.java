/*
 * Synchronous GWT RPC contract for the security sandbox, served at the relative path below. The
 * server class implements it, and client code calls it through the async proxy in Async.
 */
package ru.ralvotec.abi.modules.security.sandbox.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("TestSecuritySanboxRpc.rpc")
public interface TestSecuritySanboxRpc extends RemoteService {

	public String allowForUserRole(String msg);

	public String allowForAdminRole(String msg);

	public String mustHaveSomePermission(String msg);

	public String getUserDetails();

	/**
	 * GWT.create is only run when GWT.isClient() is true, so in server code this field is null;
	 * the generated proxy is cast to the async interface.
	 */
	public static TestSecuritySanboxRpcAsync Async = (TestSecuritySanboxRpcAsync) (GWT.isClient() ? GWT.create(TestSecuritySanboxRpc.class) : null);

}
