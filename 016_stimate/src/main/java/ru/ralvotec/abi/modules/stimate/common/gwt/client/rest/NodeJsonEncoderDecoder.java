/*
 * Converts Node trees to and from JSON for RestyGWT, recursing through child nodes in both
 * directions. encode writes the scalar fields, the binary data as a Base64 string, the raw
 * attributes as an array of one-entry objects and the children as a nested nodes array. decode
 * reads that same layout back and fills missing scalars with defaults. INSTANCE holds no state, so
 * one object serves every call.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rest;

import com.github.nmorel.gwtjackson.client.utils.Base64Utils;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.List;
import java.util.Map;

import org.fusesource.restygwt.client.AbstractJsonEncoderDecoder;
import org.fusesource.restygwt.client.JsonEncoderDecoder;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

public class NodeJsonEncoderDecoder extends AbstractJsonEncoderDecoder<Node> {

    public static final NodeJsonEncoderDecoder INSTANCE = new NodeJsonEncoderDecoder();

    @Override
    public JSONValue encode(Node value) throws JsonEncoderDecoder.EncodingException {
        // A null node becomes JSON null, which decode turns back into null.
        if (value == null) {
            return getNullType();
        }
        JSONObject rc = new JSONObject();
        isNotNullValuePut(STRING.encode(value.getName()), rc, "name");
        isNotNullValuePut(INT.encode(value.getTag()), rc, "tag");
        isNotNullValuePut(INT.encode(value.getFlags()), rc, "flags");
        isNotNullValuePut(DOUBLE.encode(value.getValue()), rc, "value");
        isNotNullValuePut(STRING.encode(value.getContent()), rc, "content");
        // JSON has no binary type, so the bytes are sent as Base64 text; decode reverses this with
        // fromBase64.
        if (value.getData() != null) {
            String dataBase64 = Base64Utils.toBase64(value.getData());
            isNotNullValuePut(STRING.encode(dataBase64), rc, "data");
        }
        // Each attribute becomes its own single-key object, so entries (a,1) and (b,2) give
        // [{"a":1},{"b":2}]; this keeps their order and allows a key to repeat.
        JSONArray attributes = new JSONArray();
        // The attribute and child lists are iterated without a null check, so getRawAttributes and
        // getNodes must return lists, even empty ones.
        List<Map.Entry<String, Long>> rawAttributes = value.getRawAttributes();
        for (int i = 0; i < rawAttributes.size(); i++) {
            Map.Entry<String, Long> entry = rawAttributes.get(i);
            JSONObject attr = new JSONObject();
            attr.put(entry.getKey(), LONG.encode(entry.getValue()));
            attributes.set(i, attr);
        }
        rc.put("attributes", attributes);
        JSONArray nodes = new JSONArray();
        List<Node> nodesList = value.getNodes();
        for (int i = 0; i < nodesList.size(); i++) {
            // Each child is encoded by this same method, so the JSON nests as deep as the tree.
            nodes.set(i, encode(nodesList.get(i)));
        }
        rc.put("nodes", nodes);
        return rc;
    }

    @Override
    public Node decode(JSONValue value) throws JsonEncoderDecoder.DecodingException {
        // Both a Java null and a JSON null decode to null; any other value is read as an object.
        if (value != null && value.isNull() == null) {
            JSONObject object = toObject(value);
            // getValueToSet returns its second argument when the decoded value is null, so a
            // missing name stays null and a missing tag, flags or value becomes 0.
            Node result = new Node(getValueToSet(STRING.decode(object.get("name")), null));
            result.setTag(getValueToSet(INT.decode(object.get("tag")), 0));
            result.setFlags(getValueToSet(INT.decode(object.get("flags")), 0));
            result.setValue(getValueToSet(DOUBLE.decode(object.get("value")), 0d));
            result.setContent(getValueToSet(STRING.decode(object.get("content")), null));
            String dataBase64 = getValueToSet(STRING.decode(object.get("data")), null);
            if (dataBase64 != null) {
                byte[] data = Base64Utils.fromBase64(dataBase64);
                result.setData(data);
            }
            // The attributes and nodes keys are read without a presence check, so input must carry
            // both, as encode always writes them. A value that is not an array makes isArray
            // return null, and the loop is skipped.
            JSONArray attributes = (object.get("attributes").isArray());
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    JSONValue child = attributes.get(i);
                    JSONObject attr = child.isObject();
                    // Every key of each attribute object is added, so {"a":1,"b":2} still yields
                    // two attributes; a missing number becomes 0.
                    for (String key : attr.keySet()) {
                        result.addRawAttribute(key, getValueToSet(LONG.decode(attr.get(key)), 0l));
                    }
                }
            }
            JSONArray nodes = (object.get("nodes").isArray());
            if (nodes != null) {
                for (int i = 0; i < nodes.size(); i++) {
                    JSONValue child = nodes.get(i);
                    // Children are decoded by this same method and added in array order; a JSON
                    // null child reaches addNode as null.
                    Node childNode = decode(child);
                    result.addNode(childNode);
                }
            }
            return result;
        } else {
            return null;
        }
    }

}
