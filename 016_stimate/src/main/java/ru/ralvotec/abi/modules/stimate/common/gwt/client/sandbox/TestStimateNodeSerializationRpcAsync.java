/*
 * Callback forms of getNode and sendNode, with results delivered through AsyncCallback.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

public interface TestStimateNodeSerializationRpcAsync {


	void getNode(AsyncCallback<Node> callback);


	void sendNode(Node node, AsyncCallback<Node> callback);
}
