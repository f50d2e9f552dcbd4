/*
 * Maps a tool node with the generic mapper, then fills the image from the first ImageIndex value.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;

public class BaseToolMetadataMapper extends DefaultNodeMapper {

    // <editor-fold defaultstate="collapsed" desc="Fields and constants definition">
    private static final String ATTRIBUTE_IMAGE_INDEX = "ImageIndex";
    // </editor-fold>

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        BaseToolMetadata btm = (BaseToolMetadata) super.map(ctx, node, cls);
        // Only a present ImageIndex overwrites the image, so without it the value the generic
        // mapper set stays.
        if (node.hasAttribute(ATTRIBUTE_IMAGE_INDEX)) {
            btm.setImage(node.getAttributeFirstValue(ATTRIBUTE_IMAGE_INDEX));
        }
        return (T) btm;
    }

}
