/*
 * Contract for turning a raw value into a property's type: canAdapt checks whether the value fits,
 * and get converts it.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

public interface TypeAdapter<T> {

	T get(MappingContext ctx, Node node, Object value, Property field);

	boolean canAdapt(Object value);
}
