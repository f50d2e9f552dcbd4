/*
 * GWT-RPC service that produces a downloadable report. The client calls it through `Async`, and
 * the result describes a deferred file.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@RemoteServiceRelativePath("TestDownloadRpc.rpc")
public interface TestDownloadRpc extends RemoteService {
		
	/**
	 * `GWT.create` works only in client code, so `Async` is null when this class loads on the
	 * server.
	 */
	public static final TestDownloadRpcAsync Async = 
			(GWT.isClient()) ? 
					GWT.<TestDownloadRpcAsync>create(TestDownloadRpc.class)
	:
		null;
	
	public DeferredFileInfo generateReport(String param);
}
