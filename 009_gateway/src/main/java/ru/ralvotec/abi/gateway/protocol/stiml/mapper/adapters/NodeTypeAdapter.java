/*
 * Maps a nested node to the property's type by recursing into the context's mapping facade. Null
 * stays null, and canAdapt accepts only null or a Node.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

class NodeTypeAdapter implements TypeAdapter<Object> {

	@Override
	public Object get(MappingContext ctx, Node node, Object value, Property field) {
		if (value != null) {
			return ctx.getMappingFacade().map((Node)value, field.getType());
		}
		return null;
	}

	@Override
	public boolean canAdapt(Object value) {
		return value == null || (value instanceof Node);
	}
}
