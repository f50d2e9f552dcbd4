package ru.ralvotec.abi.gateway.protocol.stiml.mapper;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

/**
 * Builds an object of the given class from a STIML node.
 */
public interface NodeMapper {

	<T> T map(MappingContext ctx, Node node, Class<? extends T> cls);
}
