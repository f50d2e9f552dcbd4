/*
 * Maps a node value with the NodeMapper class given to the constructor, passing the property's
 * type as the target. It creates a fresh mapper by reflection on every non-null call.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.NodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.reflection.SskReflectionUtils;

class NodeMapperTypeAdapter implements TypeAdapter<Object> {

	private Class<? extends NodeMapper> mapperClass;

	NodeMapperTypeAdapter(Class<? extends NodeMapper> mapperClass) {
		this.mapperClass = mapperClass;
	}

	@Override
	public Object get(MappingContext ctx, Node node, Object value, Property property) {
		if (value == null) {
			return null;
		}
		// Nothing is cached here, so each call gets its own mapper instance.
		NodeMapper mapper = (NodeMapper) SskReflectionUtils.newInstance(mapperClass);
		return mapper.map(ctx, (Node)value, property.getType());
	}

	@Override
	public boolean canAdapt(Object value) {
		return value == null || value instanceof Node;
	}
}
