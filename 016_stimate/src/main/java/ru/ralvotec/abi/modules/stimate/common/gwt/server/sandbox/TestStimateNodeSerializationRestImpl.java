/*
 * Exposes over REST two node round trips wrapped in Future: one returns a fully populated fixed
 * node, the other echoes a received node under a prefixed name. Each call works on its own node,
 * and no state is shared between calls.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server.sandbox;

import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.TestStimateNodeSerializationRest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
public class TestStimateNodeSerializationRestImpl implements TestStimateNodeSerializationRest {

    @Override
    public Future<Node> getNode() {
        // Every node field is filled: content, bytes, tag, flags, value, three attributes added in
        // the non-alphabetical order a1, a3, a2, and two children that each carry one attribute.
        Node n = NodeBuilders.node("Test").content("content").data(new byte[]{1,2,3}).tag(1).flags(2).value(3.0).attr("a1", "v1").attr("a3", "v3").attr("a2", "v2").nodes(NodeBuilders.node("sub1").attr("sa1", "sv1"),NodeBuilders.node("sub2").attr("sa2", "sv2")).build();
        return Future.of(n);
    }

    @Override
    public Future<Node> sendNode(Node node) {
        // The incoming node is changed in place and returned, so all its other fields and children
        // travel back unchanged; for example, "abc" comes back as "FromServer_abc".
        node.setName("FromServer_"+node.getName());
        return Future.of(node);
    }
}
