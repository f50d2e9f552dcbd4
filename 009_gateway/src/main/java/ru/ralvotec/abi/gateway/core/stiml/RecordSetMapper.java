/*
 * Maps a record set and takes its record keys from the Recordkey attribute of the parent node, not
 * of the node itself.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;

public class RecordSetMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        RecordSet result = (RecordSet) super.map(ctx, node, cls);
        Node parentNode = node.getParent();
        // Without a parent or that attribute, the keys set by the generic mapper stay.
        if (parentNode != null && parentNode.hasAttribute("Recordkey")) {
            result.setRecordKeys(parentNode.getAttributeFirstValue("Recordkey"));
        }
        return (T) result;
    }

}
