/*
 * Returns, through an async RPC contract, a response that wraps a single empty node named "Test",
 * with no other content. The reply is fixed and ignores any caller state.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server.sandbox;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.TestStimateNodeSerializationAsyncRpc;

@Service
public class TestStimateNodeSerializationAsyncRpcImpl implements TestStimateNodeSerializationAsyncRpc {

    @Override
    public <T extends BaseStimateModel> StimateAsyncResponse<T> getNodeAsync() {
        // The node carries only its name, so a client can check that a bare node survives the
        // async response path.
        Node n = NodeBuilders.node("Test").build();
        // The raw constructor carries the node as the first argument and null as the second; the
        // unchecked raw type lets the result match whatever T the caller binds.
        return new StimateAsyncResponse(n, null);
    }
}
