/*
 * Maps a cube page node: it copies three identifying attributes and collects the child names under
 * the Fields, Cols and Rows nodes into string arrays.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;

public class CubePageMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        CubePage cubePage = (CubePage) super.map(ctx, node, cls);
        cubePage.setViewIdent(node.getAttributeFirstValue("ViewIdent"));
        cubePage.setClsid(node.getAttributeFirstValue("CLSID"));
        cubePage.setArchTypes(node.getAttributeFirstValue("ArchTypes"));
        node.getFirstNode("Table");
        cubePage.setFields(mapNodesNames(node.getFirstNode("Fields")));
        cubePage.setColumns(mapNodesNames(node.getFirstNode("Cols")));
        cubePage.setRows(mapNodesNames(node.getFirstNode("Rows")));
        return (T) cubePage;
    }

    /**
     * Returns the names of the direct children of parentNode in order, so Cols with children A and
     * B gives ["A", "B"]; a missing node gives null, and a node whose child list is empty gives an
     * empty array.
     */
    private String[] mapNodesNames(Node parentNode) {
        if (parentNode != null) {
            List<Node> childs = parentNode.getNodes();
            List<String> names = new ArrayList<>(childs.size());
            for (Node node : childs) {
                names.add(node.getName());
            }
            return names.toArray(new String[0]);
        } else {
            return null;
        }
    }

}
