/*
 * GWT RPC service interface whose single call returns its result wrapped in StimateAsyncResponse.
 * The Whitelist annotation names the interface through PACKAGE and lists Node, which feeds the
 * serialization policy that SerializationPolicyExtender adds. Clients reach the service through
 * the static Async proxy, which is served at the relative path SERVICE_NAME.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyExtender;
import ru.ralvotec.common.gwt.client.rpc.serialization.Whitelist;

@RemoteServiceRelativePath(TestStimateNodeSerializationAsyncRpc.SERVICE_NAME)
@Whitelist(include = TestStimateNodeSerializationAsyncRpc.PACKAGE, value = {Node.class }) 
public interface TestStimateNodeSerializationAsyncRpc 	extends RemoteService
														, SerializationPolicyExtender {
	public static final String SERVICE_NAME = "TestStimateNodeSerializationAsyncRpc.rpc";
	public static final String PACKAGE = "ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.TestStimateNodeSerializationAsyncRpc";
	// Async is non-null only when GWT.isClient() is true, so server-side code must not call
	// through it.
	public static TestStimateNodeSerializationAsyncRpcAsync Async = GWT.isClient()
			? (TestStimateNodeSerializationAsyncRpcAsync) GWT.create(TestStimateNodeSerializationAsyncRpc.class)
			: null;

	
	// T is chosen by the caller and is only bounded by BaseStimateModel.
	public <T extends BaseStimateModel> StimateAsyncResponse<T> getNodeAsync();
}
