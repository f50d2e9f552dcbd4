/*
 * Async counterpart of StimateSecurityRpc. Each method adds an AsyncCallback<Void>, which reports
 * either completion or the failure.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface StimateSecurityRpcAsync {

	void changePassword(String oldPassword, String newPassword, AsyncCallback<Void> callback);

	void renewPassword(String userName, String newPassword, AsyncCallback<Void> callback);

}
