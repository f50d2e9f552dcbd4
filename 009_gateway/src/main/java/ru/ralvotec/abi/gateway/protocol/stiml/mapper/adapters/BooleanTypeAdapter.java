/*
 * Converts booleans, strings and numbers to Boolean, keeps null as null and throws
 * StimlParserException for any value it cannot read.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlParserException;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

class BooleanTypeAdapter extends SimpleTypeAdapter<Boolean> {
	@Override
	public Boolean get(MappingContext ctx, Node node, Object value, Property property) {
		if (value == null) {
			return super.get(ctx, node, value, property);
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof String) {
			String str = (String) value;
			// Case and surrounding spaces are ignored, so " YES " gives true and an empty or blank
			// string gives false; a word not listed leaves the switch and reaches the exception
			// below.
			switch (str.toLowerCase().trim()) {
				case "true":
				case "1":
				case "yes":
				case "да":
					return true;
				case "false":
				case "0":
				case "no":
				case "нет":
				case "":
					return false;
			}
		} else if (value instanceof Number) {
			Number number = (Number) value;
			// The fraction is dropped before the test, so 0.5 gives false and 2 gives true.
			return number.longValue() != 0;
		}

		throw new StimlParserException(
			String.format("Can not adapt value [%s] of type [%s] to Boolean", value, value.getClass().getName()));
	}

	@Override
	public boolean canAdapt(Object value) {
		return value == null || value instanceof Boolean || value instanceof String || value instanceof Number;
	}
}
