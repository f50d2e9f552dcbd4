/*
 * Maps a search result only when the node exists and carries a Result attribute; otherwise it
 * returns null, so callers get no item rather than an empty one.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;

public class FoundItemMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        if (node != null && node.hasAttribute("Result")) {
            return super.map(ctx, node, cls);
        } else {
            return null;
        }
    }

}
