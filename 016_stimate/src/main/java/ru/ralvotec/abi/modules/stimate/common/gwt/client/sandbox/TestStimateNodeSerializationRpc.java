/*
 * Plain GWT RPC service at SERVICE_NAME that returns a Node or takes a Node and returns one,
 * reached through the Async proxy, which is built only on the client.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

@RemoteServiceRelativePath(TestStimateNodeSerializationRpc.SERVICE_NAME)
public interface TestStimateNodeSerializationRpc extends RemoteService {
	public static final String SERVICE_NAME = "TestStimateNodeSerializationRpc.rpc";
	public static TestStimateNodeSerializationRpcAsync Async = GWT.isClient()
			? (TestStimateNodeSerializationRpcAsync) GWT.create(TestStimateNodeSerializationRpc.class)
			: null;

	
	public Node getNode();

	
	public Node sendNode(Node node);
}
