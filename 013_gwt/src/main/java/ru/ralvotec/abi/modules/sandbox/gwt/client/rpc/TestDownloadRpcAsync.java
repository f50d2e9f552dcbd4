/*
 * Asynchronous form of `TestDownloadRpc` used by GWT-RPC; the result arrives through the callback.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface TestDownloadRpcAsync {
	public void generateReport(String param, AsyncCallback<DeferredFileInfo> callback);
}
