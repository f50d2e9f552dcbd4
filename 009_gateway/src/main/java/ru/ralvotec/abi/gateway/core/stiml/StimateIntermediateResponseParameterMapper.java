/*
 * Turns a STIML node tree into nested StimateIntermediateResponseParameter values: a node flagged
 * as an array becomes a list, and any other node becomes a case-insensitive map of its attributes
 * and children. map hands off to buildParams, which recurses through buildParamsList and
 * buildParamsMap. checkList decides when a map's children are repeated siblings that must be
 * grouped under one list entry.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;
import ru.ralvotec.common.shared.util.Lists;

public class StimateIntermediateResponseParameterMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        return (T) buildParams(node);
    }

    private StimateIntermediateResponseParameter buildParams(Node node) {
        // A missing node maps to the shared EMPTY parameter, not to null.
        if (node == null)
            return StimateIntermediateResponseParameter.EMPTY;
        // flag 8 marks a node whose children form a list
        if ((node.getFlags() & Node.FLAG_ARRAY) != 0)
            return buildParamsList(node);
        else {
            return buildParamsMap(node);
        }
    }

    private StimateIntermediateResponseParameter buildParamsList(Node parentNode) {
        List<StimateIntermediateResponseParameter> list = new ArrayList<>(0);
        List<Node> nodes = parentNode.getNodes();
        // An array node without children lists its distinct attribute keys instead, each wrapped
        // as a parameter; the attribute values are not kept.
        if (Lists.isNullOrEmpty(nodes)) {
            parentNode.getDistinctAttributes().forEach((k, v) -> list.add(new StimateIntermediateResponseParameter(k)));
        } else {
            for (Node node : nodes) {
                list.add(buildParams(node));
            }
        }
        return new StimateIntermediateResponseParameter(list);
    }

    private StimateIntermediateResponseParameter buildParamsMap(Node parentNode) {

        // Keys compare case-insensitively, so an attribute and a child whose names differ only in
        // case share one entry, and the later put replaces the earlier one.
        Map<String, StimateIntermediateResponseParameter> map = new TreeMap<String, StimateIntermediateResponseParameter>(new CaseInsensitiveStringComparator());
        parentNode.getDistinctAttributes().forEach((k, v) -> {
            StimateIntermediateResponseParameter parameter = map.put(k.toLowerCase(), new StimateIntermediateResponseParameter(v));
        });
        // When two or more children share a name, for example three "row" nodes, they become a
        // single entry "row" that holds buildParamsList of the parent, which maps every child in
        // order.
        if (checkList(parentNode.getNodes())) {
            map.put(parentNode.getNodes().get(0).getName(), buildParamsList(parentNode));
        } else {
            for (Node childNode : parentNode.getNodes()) {
                map.put(childNode.getName(), buildParams(childNode));
            }
        }
        return new StimateIntermediateResponseParameter(map);
    }

    private boolean checkList(List<Node> nodes) {
        // No children or a single child never counts as a list, so a lone child is mapped under
        // its own name.
        if (Lists.isNullOrEmpty(nodes) || nodes.size() == 1)
            return false;
        String name = nodes.get(0).getName();
        for (Node n : nodes) {
            if (!Objects.equals(name, n.getName()))
                return false;
        }
        return true;
    }

}
