/*
 * Maps a stiml node into BaseToolMetadata for a menu. The default mapper fills the base fields,
 * then the node's name becomes the caption and the child nodes become items.
 */
package ru.ralvotec.abi.gateway.document.stiml;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;

public class MenuMetadataMapper extends DefaultNodeMapper {
  @Override
  public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
    BaseToolMetadata result = (BaseToolMetadata) super.map(ctx, node, cls);
    result.setCaption(node.getName());
    final List<Node> nodes = node.getNodes();
    // Each child goes back through the mapping facade, so nested menus map recursively in child
    // order. With no children, items stays as the default mapper left it.
    if (!nodes.isEmpty()) {
      result.setItems(new BaseToolMetadata[nodes.size()]);
      for (int i = 0; i < nodes.size(); i++) {
        result.getItems()[i] = ctx.getMappingFacade().map(nodes.get(i), BaseToolMetadata.class);
      }
    }
    return (T) result;
  }
}
