/*
 * Contract for pulling a field's raw value out of a Node during mapping.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;

public interface NodeValueProvider {
    Object get(MappingContext ctx, Node node, Property field);
}
