/*
 * Async twin of JMeterRpc: getFile returns at once and later delivers the DeferredFileInfo or the
 * failure to the callback.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.IOException;

import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface JMeterRpcAsync {

    public void getFile(AsyncCallback<DeferredFileInfo> async) throws IOException;

}
