/*
 * Turns each raw attribute of a node into a RecordValue, keeping the attribute order and passing
 * the value's text first and the key second; a null node yields null.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueAttributesValueProvider implements NodeValueProvider {

    @Override
    public Object get(MappingContext ctx, Node node, Property property) {
        if (node == null) {
            return null;
        }
        List<RecordValue> result = new ArrayList<>();
        List<Map.Entry<String, Long>> attrs = node.getRawAttributes();
        for (Map.Entry<String, Long> entry : attrs) {
            // A null value, or a null key with value 0, gives null text; otherwise the Long is
            // printed, so ("A", 5) becomes text "5" with key "A".
            result.add(new RecordValue(entry.getValue() != null ? ((entry.getKey() == null && entry.getValue().intValue() == 0) ? null : entry.getValue().toString()) : null, entry.getKey()));
        }
        return result.toArray(new RecordValue[0]);
    }

}
