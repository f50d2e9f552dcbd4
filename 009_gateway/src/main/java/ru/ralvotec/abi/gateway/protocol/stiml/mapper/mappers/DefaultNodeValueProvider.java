/*
 * Reads the raw value for one field of a mapped object out of a Node, choosing the source by the
 * field's type and annotations. Scalar fields (primitives, String, Date, enums, Boolean,
 * BigDecimal) come from the node's flags, content, name, tag, value or an attribute. Array fields
 * come from the node's data or from a list of child nodes. Any other field gets the node itself or
 * a child named like the field. When no source matches, get returns null.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlNodeUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeContent;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeData;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeFlags;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeName;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeTag;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeValue;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

public class DefaultNodeValueProvider implements NodeValueProvider {
    public DefaultNodeValueProvider() {
    }

    @Override
    public Object get(MappingContext ctx, Node node, final Property field) {
        // With no node nothing can be read, and DefaultNodeMapper then hands this null to the type
        // adapter lookup.
        if (node == null)
            return null;
        if (field.isPrimitive() || field.getType().equals(String.class) || field.getType().equals(Date.class) || field.isEnum() ||
                field.getType().equals(boolean.class) || field.getType().equals(Boolean.class) || field.getType().equals(BigDecimal.class)) {
            // flags
            StimlNodeFlags flagsAnnotation = field.getAnnotation(StimlNodeFlags.class);
            // The annotations are checked in a fixed order, so a field carrying several takes the
            // first: flags over content, name, tag and value.
            if (flagsAnnotation != null)
                return node.getFlags();
            // content
            StimlNodeContent stimlContentAnnotation = field.getAnnotation(StimlNodeContent.class);
            if (stimlContentAnnotation != null)
                return node.getContent();
            // name
            StimlNodeName stimlNameAnnotation = field.getAnnotation(StimlNodeName.class);
            if (stimlNameAnnotation != null)
                return node.getName();
            // tag
            StimlNodeTag stimlTagAnnotation = field.getAnnotation(StimlNodeTag.class);
            if (stimlTagAnnotation != null)
                return node.getTag();
            // value
            StimlNodeValue stimlValueAnnotation = field.getAnnotation(StimlNodeValue.class);
            if (stimlValueAnnotation != null)
                return node.getValue();
            // attribute
            String attr = null;
            StimlNodeAttribute stimlAttributeAnnotation = field.getAnnotation(StimlNodeAttribute.class);
            // Without an explicit key the field name is matched case-insensitively, e.g. field
            // userId finds key USERID; if no key matches, attr stays null and the method returns
            // null.
            if(stimlAttributeAnnotation == null || stimlAttributeAnnotation.value().isEmpty()){
                attr = findNodeAttribute(node, field.getName());
            } else {
                // An explicit key is used as written, even if the node has no such attribute.
                attr = stimlAttributeAnnotation.value();
            }
            if (attr != null) {
                return getNodeAttributeValue(node, attr, stimlAttributeAnnotation != null?stimlAttributeAnnotation.attrValue():false);
            }
        } else {
            if (field.getType().isArray()) {
                StimlNodeData stimlDataAnnotation = field.getAnnotation(StimlNodeData.class);
                // Data takes precedence over any child-node list for array fields.
                if (stimlDataAnnotation != null)
                    return node.getData();
                List<Node> nodes = node.getNodes();
                String nodesName = null;
                Node itemsNode = null;
                StimlNodes stimlNodesAnnotation = field.getAnnotation(StimlNodes.class);
                // An empty StimlNodes value means the current node itself holds the items, while a
                // non-empty one names the child that holds them.
                if (stimlNodesAnnotation != null) {
                    String s = stimlNodesAnnotation.value();
                    nodesName = s;
                    if (Strings.isNullOrEmpty(s))
                        itemsNode = node;
                }
                if (itemsNode == null) {
                    // Without the annotation the holder is named like the field, e.g. field items
                    // matches the first direct child named Items.
                    String nodeName = nodesName == null ? field.getName() : nodesName;
                    for (Node child : nodes) {
                        if (nodeName.equalsIgnoreCase(child.getName())) {
                            itemsNode = child;
                            break;
                        }
                    }
                }
                if (itemsNode != null && field.isArray()) {
                    // A non-empty nodeNames keeps only children with that name, and the result is
                    // a List of nodes even though the field is an array.
                    nodesName = stimlNodesAnnotation != null && !stimlNodesAnnotation.nodeNames().equals("") ? stimlNodesAnnotation.nodeNames() : null;
                    return getNodes(itemsNode, nodesName);
                }
            } else {
                String nodeName = null;
                // node
                StimlNode stimlNodeAnnotation = field.getAnnotation(StimlNode.class);
                // When called from DefaultNodeMapper, node is already the child chosen by the
                // StimlNode value, so it is returned whole.
                if (stimlNodeAnnotation != null)
                    return node;
                // current node child
                nodeName = nodeName == null ? field.getName() : nodeName;
                Node n = findNode(node, nodeName);
                if (n != null)
                    return n;
            }
        }
        return null;
    }

    /**
     * Returns the key in its stored spelling so the later lookup uses the node's exact key; with
     * keys differing only in case, the first in keySet order wins.
     */
    private String findNodeAttribute(Node parent, String name) {
        for (String key : parent.getDistinctAttributes().keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    private Object getNodeAttributeValue(Node node, String attr, boolean rawValue) {
        return !rawValue ? node.getAttributeFirstValue(attr) : node.getAttributeFirstRawValue(attr);
    }

    /**
     * A null name returns the parent's children unfiltered; otherwise names are compared
     * case-insensitively and child order is kept.
     */
    private List<Node> getNodes(Node parent, String nodesName) {
        List<Node> all = parent.getNodes();
        if (nodesName == null)
            return all;
        List<Node> result = new ArrayList<>();
        for (Node n : all)
            if (n.getName().equalsIgnoreCase(nodesName))
                result.add(n);
        return result;
    }

    private Node findNode(Node parent, String child) {
        return StimlNodeUtils.findChild(parent, child);
    }
}
