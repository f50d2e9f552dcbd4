/*
 * Supplies a node's attribute names as a String array, in the order getRawAttributes lists them; a
 * null node yields null instead of an array.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import com.google.common.collect.Collections2;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

public class AttributesKeyValueProvider implements NodeValueProvider {

    @Override
    public Object get(MappingContext ctx, Node node, Property property) {
        // Collections2.transform only builds a view, so toArray copies the keys out at once.
        return node != null ? Collections2.transform(node.getRawAttributes(),
                attribute -> {
                    return attribute.getKey();
                }).toArray(new String[0]) : null;
    }

}
