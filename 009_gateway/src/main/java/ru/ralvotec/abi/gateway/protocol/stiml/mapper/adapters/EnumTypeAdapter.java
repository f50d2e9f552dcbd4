/*
 * Maps a string to the property's enum constant by a name match that ignores case, so "active"
 * finds ACTIVE. When nothing matches, including when the value is null, it returns null.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

class EnumTypeAdapter extends SimpleTypeAdapter<Enum<?>> {

	@SuppressWarnings("unchecked")
	@Override
	public Enum<?> get(MappingContext ctx, Node node, Object value, Property property) {
		Enum<?>[] enumConstants = (Enum<?>[]) property.getType().getEnumConstants();
		for (Enum<?> enummConstant : enumConstants) {
			if (enummConstant.name().equalsIgnoreCase((String) value)) {
				return enummConstant;
			}
		}
		return null;
	}
}
