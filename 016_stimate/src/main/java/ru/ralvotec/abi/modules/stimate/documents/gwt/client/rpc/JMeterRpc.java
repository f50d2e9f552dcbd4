/*
 * GWT RPC service at "JMeterRpc.rpc" with a single call, getFile, which returns a DeferredFileInfo
 * or fails with IOException; its Async proxy exists only on the client.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.io.IOException;

import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@RemoteServiceRelativePath("JMeterRpc.rpc")

public interface JMeterRpc extends RemoteService {

    JMeterRpcAsync Async = GWT.isClient() ? GWT.<JMeterRpcAsync>create(JMeterRpc.class) : null;

    DeferredFileInfo getFile() throws IOException;



}
