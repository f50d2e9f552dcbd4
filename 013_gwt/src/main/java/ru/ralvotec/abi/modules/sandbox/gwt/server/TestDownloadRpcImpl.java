/*
 * Spring service that implements the test download RPC by storing a small UTF-8 text file through
 * DeferredFilesManager and returning the DeferredFileInfo it hands back.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.server;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.modules.sandbox.gwt.client.rpc.TestDownloadRpc;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@Service
public class TestDownloadRpcImpl extends BaseRpcServiceImpl implements TestDownloadRpc{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private DeferredFilesManager deferredFilesManager;

	@Override
	public DeferredFileInfo generateReport(String foo) throws RpcException {
		try {
			// Example: foo "abc" gives the file abc-test.txt, holding the four bytes of "test" and
			// typed text/plain. A null foo gives null-test.txt.
			return deferredFilesManager.allocateFile(foo+"-test.txt", "test".getBytes("utf-8"), "text/plain");
		} catch (IOException e) {
			// An IOException is wrapped in an RpcException and kept as its cause.
			throw new RpcException("Ошибка при сохранении временной копии отчета", e);
		}
	}
}
