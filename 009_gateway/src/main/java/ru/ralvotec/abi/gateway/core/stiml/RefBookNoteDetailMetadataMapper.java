/*
 * Maps a reference book note detail and sets its caption from the first Text value.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.RefBookNoteDetailMetadata;

public class RefBookNoteDetailMetadataMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        RefBookNoteDetailMetadata result = (RefBookNoteDetailMetadata) super.map(ctx, node, cls);
        // Unlike the other mappers here, the caption is set without a hasAttribute check, so it is
        // always overwritten.
        result.setCaption(node.getAttributeFirstValue("Text"));
        return (T) result;
    }

}
