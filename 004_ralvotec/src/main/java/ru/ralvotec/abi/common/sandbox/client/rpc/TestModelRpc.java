/*
 * A GWT RPC service at the relative path TestModelRpc.rpc with three calls: two loadModels
 * overloads, one taking string keys and one taking models, and loadKeys. Async holds the generated
 * asynchronous proxy on the client and is null elsewhere, so calls go through TestModelRpcAsync.
 */
package ru.ralvotec.abi.common.sandbox.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.common.sandbox.client.common.TestModel;

@RemoteServiceRelativePath("TestModelRpc.rpc")
public interface TestModelRpc extends RemoteService {

	TestModelRpcAsync Async = GWT.isClient() ? (TestModelRpcAsync) GWT.create(TestModelRpc.class) : null;
	
	TestModel[] loadModels(String[] keys);
	TestModel[] loadModels(TestModel[] models);
	
	String loadKeys(String startWith, int maxCount);
}
