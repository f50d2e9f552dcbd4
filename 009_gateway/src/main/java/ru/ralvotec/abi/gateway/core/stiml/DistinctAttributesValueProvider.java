/*
 * Supplies a node's distinct attributes as a new HashMap, so changes to the result do not reach
 * the node's own map; a null node yields null.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

public class DistinctAttributesValueProvider implements NodeValueProvider {

    @Override
    public Object get(MappingContext ctx, Node node, Property property) {
        return node != null ? new HashMap<>(node.getDistinctAttributes()) : null;
    }

}
