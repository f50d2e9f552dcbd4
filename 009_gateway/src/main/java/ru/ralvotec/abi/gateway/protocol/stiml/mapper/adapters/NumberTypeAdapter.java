/*
 * Parses a string into the boxed number type that matches the property, whether primitive or
 * wrapper. Non-string values, and property types other than the six listed, are returned unchanged
 * by the base class.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

class NumberTypeAdapter extends SimpleTypeAdapter<Number> {
	@Override
	public Number get(MappingContext ctx, Node node, Object value, Property property) {
		if (value instanceof String) {
			// Strings are not trimmed, so " 5", or "300" for a byte property, throws
			// NumberFormatException.
			String stringValue = (String) value;
			Class<?> cls = property.getType();
			if (cls.equals(Byte.class) || cls.equals(Byte.TYPE)) {
				return Byte.valueOf(stringValue);
			}

			if (cls.equals(Short.class) || cls.equals(Short.TYPE)) {
				return Short.valueOf(stringValue);
			}

			if (cls.equals(Integer.class) || cls.equals(Integer.TYPE)) {
				return Integer.valueOf(stringValue);
			}

			if (cls.equals(Long.class) || cls.equals(Long.TYPE)) {
				return Long.valueOf(stringValue);
			}

			if (cls.equals(Float.class) || cls.equals(Float.TYPE)) {
				return Float.valueOf(stringValue);
			}

			if (cls.equals(Double.class) || cls.equals(Double.TYPE)) {
				// Only this branch turns a comma into a point, so "3,5" gives 3.5 for a double
				// property.
				return Double.valueOf(stringValue.replace(',', '.'));
			}
		}

		return super.get(ctx, node, value, property);
	}

	@Override
	public boolean canAdapt(Object value) {
		return value == null || value instanceof Number || value instanceof String;
	}
}
