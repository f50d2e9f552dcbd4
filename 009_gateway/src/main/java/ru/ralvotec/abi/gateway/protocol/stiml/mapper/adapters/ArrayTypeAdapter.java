/*
 * Builds a typed Java array for an array property from a list or array of nodes, mapping each node
 * to the property's component type through the mapping facade. Null, and arrays that already hold
 * non-node values, are returned unchanged.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.shared.util.Lists;

class ArrayTypeAdapter extends SimpleTypeAdapter<Object> {
    @Override
    public Object get(MappingContext ctx, Node node, Object value, Property property) {
        // null and arrays of non-node values are passed through as is
        if ((value == null) ||
                ((value.getClass().isArray() && !value.getClass().getComponentType().equals(Node.class)))) {
            return super.get(ctx, node, value, property);
        }

        List<Node> nodes = null;
        if (value instanceof List) {
            nodes = (List<Node>) value;
        } else if (value.getClass().isArray()) {
            nodes = Arrays.asList((Node[]) value);
        } else {
            throw new IllegalArgumentException("value should be list or array of nodes");
        }

        // An empty list or array yields null, not a zero-length array.
        if (Lists.isNullOrEmpty(nodes)) {
            return null;
        }

        // Array.newInstance also accepts primitive component types: for int it makes an int[], and
        // Array.set fills it by unboxing each mapped item.
        Object arr = Array.newInstance(property.getComponentType(), nodes.size());

        for (int i = 0; i < nodes.size(); i++) {
            Object arrayItem = ctx.getMappingFacade().map(nodes.get(i), property.getComponentType());
            Array.set(arr, i, arrayItem);
        }

        return arr;
    }

    @Override
    public boolean canAdapt(Object value) {
        // super.canAdapt is true for any value because T is Object here, so this lets through only
        // null, arrays and lists.
        return super.canAdapt(value) && (value == null || value.getClass().isArray() || value instanceof List<?>);
    }
}
