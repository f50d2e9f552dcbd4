/*
 * Serves the synchronous RPC form of the node round trip: one call returns a bare node named
 * "Test", and the other answers with a new node built from the sent node's name alone.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server.sandbox;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.TestStimateNodeSerializationRpc;

@Service
public class TestStimateNodeSerializationRpcImpl implements TestStimateNodeSerializationRpc {
	
	@Override
	public Node getNode() {
		return NodeBuilders.node("Test").build(); 
	}
	
	@Override
	public Node sendNode(Node node) {
		// Only the name is copied, so the sender's content, attributes and children are not part
		// of the reply.
		return new Node("FromServer_"+node.getName());
	}

}
