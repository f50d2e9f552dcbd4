/*
 * Maps a filtered record value, then fills its id, text, object reference, edit value and check
 * state from the first child of the first Values node. Without such a child it falls back to the
 * node's own Value attribute.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.common.shared.util.Lists;

public class RecordValueFilteredMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        RecordValueFiltered recordValueFiltered = (RecordValueFiltered) super.map(ctx, node, cls);
        List<Node> valuesNode = node.getNodes("Values");
        // Only the first Values node and its first child are read; any further ones are ignored.
        if (!Lists.isNullOrEmpty(valuesNode) && valuesNode.get(0) != null && !Lists.isNullOrEmpty(valuesNode.get(0).getNodes())) {
            Node valueNode = valuesNode.get(0).getNodes().get(0);
            if (valueNode != null) {
                if (valueNode.hasAttribute("ID")) {
                    recordValueFiltered.setId(valueNode.getAttributeFirstValue("ID"));
                }
                if (valueNode.hasAttribute("Value")) {
                    recordValueFiltered.setText(valueNode.getAttributeFirstValue("Value"));
                }
                if (valueNode.hasAttribute("ObjRef")) {
                    recordValueFiltered.setObjRef(valueNode.getAttributeFirstValue("ObjRef"));
                }
                if (valueNode.hasAttribute("EditVal")) {
                    recordValueFiltered.setEditVal(valueNode.getAttributeFirstValue("EditVal"));
                }
                if (valueNode.hasAttribute("CheckState")) {
                    // A CheckState that fails to parse as an int is dropped, leaving the check
                    // state from the generic mapping.
                    try {
                        recordValueFiltered.setCheckState(Integer.parseInt(valueNode.getAttributeFirstValue("CheckState")));
                    } catch (Exception e) {
                    }
                }
            }
        } else if (node.hasAttribute("Value") && !node.hasAttribute("ObjRef")) {
            // This fallback applies only when the node has Value and no ObjRef; the one Value
            // fills both the object reference and the text.
            recordValueFiltered.setObjRef(node.getAttributeFirstValue("Value"));
            recordValueFiltered.setText(node.getAttributeFirstValue("Value"));
        }
        return (T) recordValueFiltered;
    }

}
