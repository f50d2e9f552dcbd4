/*
 * Builds a plain-text properties file from two RPC policy manifests in the web application and
 * returns it as a deferred download. Only authenticated callers get it. Both manifests are read
 * into one Properties object, then each entry is rewritten with a short method key and a trimmed
 * value. The result is stored through DeferredFilesManager as "file.txt".
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.spring.RemoteServiceUtil;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.JMeterRpc;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@Service
public class JMeterRpcImpl implements JMeterRpc {

	@Autowired
	private DeferredFilesManager deferredFilesManager;

	@Override
	public DeferredFileInfo getFile() throws RpcException {
		// The access check comes before any resource is read, so unauthenticated callers never
		// touch the manifests.
		if (!ServerSecurity.get().isAuthenticated())
			throw new RpcException("Ошибка доступа");

		try {
			Properties props = new Properties();
			try (InputStream in = RemoteServiceUtil.getThreadLocalContext()
					.getResourceAsStream("/WEB-INF/deploy/app/rpcPolicyManifest/manifest.txt")) {
				props.load(in);
			}
			try (InputStream in = RemoteServiceUtil.getThreadLocalContext()
					.getResourceAsStream("/WEB-INF/deploy/login/rpcPolicyManifest/manifest.txt")) {
				// Loading into the same object means a key present in both manifests keeps the
				// value from the second one.
				props.load(in);
			}
			
			Properties props2 = new Properties();
			for (String key : props.stringPropertyNames()) {
				String value = props.getProperty(key);
				String keyArr[] = key.split(",");
				String[] methodParts = keyArr[0].split("[.]");
				// Only the text before the first comma counts, and its last dot segment gets the
				// suffix: key "a.b.FooRpc, x" becomes "FooRpc_sp", and value "ABC.y" becomes
				// "ABC".
				String methodKey = methodParts[methodParts.length - 1] + "_sp";
				value = value.split("[.]")[0];
				// Keys that shorten to the same method key overwrite each other, so only one of
				// them survives.
				props2.put(methodKey, value);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			props2.store(baos, null);

			return deferredFilesManager.allocateFile("file.txt",
					baos.toByteArray(), "text/plain");
		} catch (IOException e) {
			// Read and store failures both reach the client as a single RpcException that keeps
			// the cause.
			throw new RpcException("Ошибка при получении файла", e);
		}

	}

	
}
