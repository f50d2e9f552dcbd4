/*
 * The asynchronous twin of TestModelRpc: each method takes the same parameters plus a callback
 * that receives what the synchronous method would return.
 */
package ru.ralvotec.abi.common.sandbox.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.sandbox.client.common.TestModel;

public interface TestModelRpcAsync {

	void loadModels(String[] keys, AsyncCallback<TestModel[]> async);

	void loadModels(TestModel[] models, AsyncCallback<TestModel[]> async);

	void loadKeys(String startWith, int maxCout, AsyncCallback<String> async);
}
