/*
 * Maps editor metadata generically, then adds an editor config and the edit style from node
 * attributes.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;

public class EditorMetadataMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        EditorMetadata result = (EditorMetadata) super.map(ctx, node, cls);
        // Any one of the three attributes creates the config; its type is DataType when present,
        // otherwise ObjType, paired with the first Module value.
        if (node.hasAttribute("DataType")
                || node.hasAttribute("ObjType")
                || node.hasAttribute("Module")) {
            result.setEditorConfig(new EditorConfig(node.getAttributeFirstValue("Module"),
                    node.hasAttribute("DataType")
                    ? node.getAttributeFirstValue("DataType")
                    : node.getAttributeFirstValue("ObjType")
            ));
        }
        // The generic mapper reads no Integer attribute, so the edit style is taken here.
        if (node.hasAttribute("EditStyle")) {
            // Integer.valueOf throws NumberFormatException for a non-numeric EditStyle, and that
            // exception propagates out of this method.
            result.setEditStyle(Integer.valueOf(node.getAttributeFirstValue("EditStyle")));
        }
        return (T) result;
    }

}
