/*
 * Wraps a raw server response, expected to be a byte array, and answers questions about it:
 * whether it is intermediate, whether it carries an error, and what its error details are. The
 * bytes are parsed at most once into a Node tree by StimlParser, and a StimateBinaryResponseReader
 * is built over that tree; both are cached on the instance and shared by every query.
 * asIntermediateResponse copies the result object into a StimateIntermediateResponse. It turns
 * attributes and child nodes into case-insensitive parameter maps through buildParams and
 * buildParamsList, and it parses embedded data as a second response of this type when the result
 * flags raw XML.
 */
package ru.ralvotec.abi.gateway.impl.com.stiml;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.AbstractStimateResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlParser;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;

public class StimateBinaryResponse extends AbstractStimateResponse {

    /**
     * A null payload is the only thing isEmpty treats as empty; an empty byte array is not.
     */
    private final Object response;
    private Node node;

    private StimateBinaryResponseReader reader;

    public StimateBinaryResponse( Object response ) {
        super(response);
        this.response = response;
    }

    public Node asNode() {

        // A null response returns null without caching anything, so each later call checks again.
        if (node == null) {
            if ( response == null ) {
                return null;
            }

            StimlParser parser = new StimlParser();
            try {
                // The cast requires the inherited as() to yield a byte array.
                byte[] value = (byte[]) as();
                node = parser.parse( new ByteArrayInputStream(value) );
            } catch (IOException e) {
                throw new GatewayException( "Ошибка чтения бинарного ответа сервера сметы", e );
            }
        }
        return node;
    }

    public StimateBinaryResponseReader readBinary() {
        if ( reader == null ) {
            // Built lazily from asNode(), so the first reader access is what triggers parsing.
            reader = StimateBinaryResponseReader.read(asNode());
        }
        return reader;
    }

    @Override
    public StimateIntermediateResponse asIntermediateResponse() {
        if (!isIntermediateResponse()) {
            // Non-intermediate responses give null rather than an empty object.
            return null;
        }

        StimateIntermediateResponse result = new StimateIntermediateResponse();
        StimateBinaryResponseObject resultNode = readBinary().result();

        result.setModule(resultNode.attr("Module").string());
        result.setToken(resultNode.attr("Token").string());
        // RequestID goes onto the result's context, while the whole Params node, including its own
        // attributes, becomes the params map.
        StimateBinaryResponseObject params = resultNode.object("Params");
        // параметры нужно сохранять только если они заданы
        if (params != null) {
            result.getContext().setRequestId(
                            params.attr("RequestID").string());
            result.setParams(buildParams(params.getNode()));
        }

        byte[] data = resultNode.data();
        // Data is parsed as a nested binary response only when raw XML is flagged and the bytes
        // are non-empty; otherwise an empty map is set, which a handler may add to (the modal
        // dialog's SectionID).
        if (!resultNode.hasRawXml() || data == null || data.length == 0) {
            result.setData(new HashMap<String, StimateIntermediateResponseParameter>());
        } else {
            StimateBinaryResponse dataResponse = new StimateBinaryResponse(data);
            result.setData(buildParams(dataResponse.asNode()));
        }

        return result;
    }

    @Override
    public boolean isIntermediateResponse() {
        if ( isEmpty() ) {
            return false;
        }
        // Intermediate only when the result's Break attribute is exactly "1"; "0" or any other
        // value means a final response.
        return "1".equals( readBinary().result().attr("Break").string() );
    }

    @Override
    public boolean hasError() {
        // Error is looked up on the reader itself, not inside the result object.
        return readBinary().object("Error").exists();
    }

    @Override
    public String getErrorMessage() {
        return readBinary().object("Error").content();
    }

    @Override
    public Map<String, String> getErrorAttributes() {
        if (!hasError())
            return Collections.emptyMap();

        Map<String, String> attributes = new HashMap<String, String>();

        StimateBinaryResponseReader reader = readBinary();

        String info = reader.object("Info").content();
        if (info != null) {
            attributes.put("info", info);
        }

        // Root-node attributes are merged after Info, so a root attribute named "info" replaces
        // the Info content.
        attributes.putAll(asNode().getDistinctAttributes());

        return attributes;
    }

    @Override
    public boolean isEmpty() {
        if ( response == null ) {
            return true;
        }
        return false;
    }

    public String toString() {
        return response != null ? response.toString() : "null";
    }

    private Map<String, StimateIntermediateResponseParameter> buildParams(Node node) {
        // Keys compare case-insensitively, so keys differing only in case share one entry; a later
        // put replaces the value but keeps the first key's spelling. Attributes go in first in
        // lower case, then children under their own names, then CONTENT. A child "Foo" therefore
        // overwrites an attribute "foo", and non-empty content overwrites a child named "content".
        Map<String, StimateIntermediateResponseParameter> result = new TreeMap<String, StimateIntermediateResponseParameter>(new CaseInsensitiveStringComparator() );

        if (node == null)
            return result;

        // добавление аттрибутов
        node.getDistinctAttributes().forEach(
                        (k, v) -> result.put(k.toLowerCase(),
                                        new StimateIntermediateResponseParameter(v)) );

        // добавление дочерних узлов
        for (Node childNode : node.getNodes()) {
            // A child flagged as an array becomes a list parameter; any other child becomes a
            // nested map parameter.
            if ((childNode.getFlags() & Node.FLAG_ARRAY) != 0) {
                result.put(childNode.getName(), buildParamsList(childNode.getNodes()));
            } else {
                result.put(childNode.getName(), new StimateIntermediateResponseParameter(buildParams(childNode)));
            }
        }

        // если есть контент, то добавляем
        if (!Strings.isNullOrEmpty(node.getContent())) {
            // Content is stored only when non-empty, so a node with blank content has no CONTENT
            // key.
            result.put("CONTENT", new StimateIntermediateResponseParameter(node.getContent()));
        }

        return result;
    }

    /**
     * Keeps the order of the nodes; nested array nodes become nested lists, and all other nodes
     * become map parameters.
     */
    private StimateIntermediateResponseParameter buildParamsList(List<Node> nodes) {

        List<StimateIntermediateResponseParameter> list = new ArrayList<StimateIntermediateResponseParameter>();

        for (Node node : nodes) {
            if ((node.getFlags() & Node.FLAG_ARRAY) != 0) {
                list.add(buildParamsList(node.getNodes()));
            } else {
                list.add(new StimateIntermediateResponseParameter(buildParams(node)));
            }
        }
        return new StimateIntermediateResponseParameter(list);
    }
}
