/*
 * Sandbox view whose toolbar has five buttons, and each button runs one round trip of a stiml
 * Node. Two go through plain GWT RPC (get and send), one through an RPC that wraps its result in
 * StimateAsyncResponse, and two through the REST client (get and send). Every handler only writes
 * the returned node to GWT.log through toFormattedString. The handlers share no state and can be
 * clicked in any order.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.core.client.GWT;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestStimateNodeSerialization extends CompositeLayout {

	public TestStimateNodeSerialization() {
		initWidget(UI.containers().vertical()
				.add(UI.toolbar()								
						.button("GetByRpc", this::getByRpc)
							.button("SendByRpc", this::sendByRpc)
						.button("GetByAsyncRpc", this::getByAsyncRpc)
						.button("GetByRest", this::getByRest)
						.button("SendByRest", this::sendByRest)
						.build())
				.build());
	}


	private void getByRpc() {
		TestStimateNodeSerializationRpc.Async.getNode(new BaseAsyncCallback<Node>() {
			@Override
			protected void success(Node result) {
				GWT.log(result.toFormattedString());
			};
		});
	}	
	
	private void sendByRpc() {
		// Sends a bare node named "FromClient" and logs the node that the server returns.
		TestStimateNodeSerializationRpc.Async.sendNode(new Node("FromClient"), new BaseAsyncCallback<Node>() {
			@Override
			protected void success(Node result) {
				GWT.log(result.toFormattedString());
			};
		});
	}
	
	private void getByRest() {
		TestStimateNodeSerializationRest.$.getNode().success(node -> GWT.log(node.toFormattedString()));
	}
	
	/**
	 * Every settable Node field is filled here, namely two attributes, a child node, three bytes
	 * of data, content, flags, tag and value, so that one POST round trip covers each of them.
	 */
	private void sendByRest() {
		Node node = new Node("Result");
		node.addAttribute("attr2", "v2");
		node.addAttribute("attr3", "v3");
		node.addNode(new Node("SubNode"));
		node.setData(new byte[] {1, 2, 3});
		node.setContent("content");
		node.setFlags(2);
		node.setTag(3);
		node.setValue(4.0);
		TestStimateNodeSerializationRest.$.sendNode(node).success(result -> GWT.log(result.toFormattedString()));
	}
	
	
	private void getByAsyncRpc() {
		TestStimateNodeSerializationAsyncRpc.Async.getNodeAsync(new StimateAsyncResponseCallback<BaseStimateModel>() {
			@Override
			protected void success(StimateAsyncResponse<BaseStimateModel> result) {
				// getResult is typed as BaseStimateModel, so the cast only works when the server
				// puts a Node in the response; any other model type throws ClassCastException.
				Node node = (Node)result.getResult();
				GWT.log(node.toFormattedString());
			};
		});
	}
	
	
}
