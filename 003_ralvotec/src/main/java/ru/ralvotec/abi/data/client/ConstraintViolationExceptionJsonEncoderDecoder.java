/*
 * Converts ConstraintViolationException to and from RestyGWT JSON so validation failures can pass
 * between server and client. encode writes the exception message and a constraintViolations array;
 * each entry holds message, messageTemplate and a propertyPath array of name/index nodes. decode
 * reads the same shape back into a Hibernate Validator PathImpl and a ConstraintViolationImpl per
 * entry. It also accepts propertyPath as a single object, which it reduces to one property node. A
 * null exception encodes as JSON null, and JSON null decodes back to null.
 */
package ru.ralvotec.abi.data.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import de.knightsoftnet.validators.client.impl.ConstraintViolationImpl;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;

import org.fusesource.restygwt.client.AbstractJsonEncoderDecoder;
import org.hibernate.validator.internal.engine.path.PathImpl;

public class ConstraintViolationExceptionJsonEncoderDecoder extends
        AbstractJsonEncoderDecoder<ConstraintViolationException> {
    /**
     * One shared instance; the class keeps no per-call state.
     */
    public static final ConstraintViolationExceptionJsonEncoderDecoder INSTANCE = new ConstraintViolationExceptionJsonEncoderDecoder();

    @Override
    public JSONValue encode(ConstraintViolationException value) throws EncodingException {
        if (value == null) {
            return getNullType();
        }

        JSONObject rc = new JSONObject();

        isNotNullValuePut(STRING.encode(value.getMessage()), rc, "message");

        Set<ConstraintViolation<?>> constraintViolations = value.getConstraintViolations();
        if (constraintViolations != null) {
            JSONArray jsonConstraintViolations = new JSONArray();
            // Array positions start at 0 and follow the violation set's iteration order.
            int idx = 0;
            for (ConstraintViolation<?> constraintViolation : constraintViolations) {
                JSONObject jsonConstraintViolation = new JSONObject();
                // The empty object goes into the array first and is filled in place afterwards.
                jsonConstraintViolations.set(idx++, jsonConstraintViolation);
                isNotNullValuePut(STRING.encode(constraintViolation.getMessage()), jsonConstraintViolation, "message");
                isNotNullValuePut(STRING.encode(constraintViolation.getMessageTemplate()), jsonConstraintViolation,
                        "messageTemplate");

                // A violation with no path gets no propertyPath key; decode then calls isArray on
                // the missing value.
                if (constraintViolation.getPropertyPath() != null) {
                    JSONArray jsonPropertyPath = new JSONArray();
                    jsonConstraintViolation.put("propertyPath", jsonPropertyPath);
                    int idx2 = 0;
                    for (Path.Node node : constraintViolation.getPropertyPath()) {
                        JSONObject jsonNode = new JSONObject();
                        isNotNullValuePut(STRING.encode(node.getName()), jsonNode, "name");
                        // getIndex is null for non-indexed nodes; decode uses a numeric index to
                        // tell parameter nodes from property nodes, so a node with index 2 encodes
                        // as {"name":…, "index":2}.
                        isNotNullValuePut(INT.encode(node.getIndex()), jsonNode, "index");
                        jsonPropertyPath.set(idx2++, jsonNode);
                    }
                }
            }

            // With no violation set, the key is left out and decode produces an empty violation
            // set.
            rc.put("constraintViolations", jsonConstraintViolations);
        }

        return rc;
    }

    @Override
    public ConstraintViolationException decode(JSONValue value) throws DecodingException {
        // Both a Java null and a JSON null decode to null instead of an exception object.
        if ((value == null) || (value.isNull() != null)) {
            return null;
        }

        final JSONObject object = toObject(value);
        String message = getValueToSet(STRING.decode(object.get("message")), (String) null);
        Set<ConstraintViolation<?>> constraintViolations = new HashSet<>();
        JSONArray jsonConstraintViolations = (JSONArray) object.get("constraintViolations");
        jsonConstraintViolations = getValueToSet(jsonConstraintViolations, null);
        // A missing constraintViolations array leaves the set empty; the exception is still built
        // with the decoded message.
        if (jsonConstraintViolations != null) {
            for (int i = 0; i < jsonConstraintViolations.size(); i++) {
                // Array elements that are not JSON objects are skipped.
                JSONObject jsonConstraintViolation = jsonConstraintViolations.get(i).isObject();
                if (jsonConstraintViolation != null) {
                    // Each violation starts from a fresh root path, and nodes are appended in
                    // array order.
                    PathImpl propertyPath = PathImpl.createRootPath();
                    JSONArray jsonPropertyPath = jsonConstraintViolation.get("propertyPath").isArray();
                    if (jsonPropertyPath != null) {
                        for (int j = 0; j < jsonPropertyPath.size(); j++) {
                            JSONObject jsonPropertyPathObject = jsonPropertyPath.get(j).isObject();
                            // A node with a numeric index becomes a parameter node; for example
                            // {"name":"arg0","index":1} gives addParameterNode("arg0", 1). Any
                            // other node becomes a property node carrying only its name.
                            if (jsonPropertyPathObject.get("index") != null
                                    && jsonPropertyPathObject.get("index").isNumber() != null) {
                                propertyPath.addParameterNode(
                                        getValueToSet(STRING.decode(jsonPropertyPathObject.get("name")), (String) null),
                                        getValueToSet(INT.decode(jsonPropertyPathObject.get("index")), (Integer) null));
                            } else {
                                propertyPath.addPropertyNode(getValueToSet(STRING.decode(jsonPropertyPathObject.get("name")), (String) null));
                            }
                        }
                    } else {
                        // Object-shaped path: the name is taken from a nested leafNode object when
                        // present, otherwise from the object itself, so the whole path collapses
                        // to one property node.
                        JSONObject jsonPropertyPathObject = jsonConstraintViolation.get("propertyPath").isObject();
                        if (jsonPropertyPathObject.get("leafNode") != null) {
                            jsonPropertyPathObject = jsonPropertyPathObject.get("leafNode").isObject();
                        }
                        propertyPath.addPropertyNode(getValueToSet(STRING.decode(jsonPropertyPathObject.get("name")),
                                (String) null));
                    }

                    // Only message, template and path are rebuilt, since encode writes nothing
                    // else about a violation.
                    ConstraintViolationImpl<Object> constraintViolation = ConstraintViolationImpl.builder()
                            .setMessage(
                                    getValueToSet(STRING.decode(jsonConstraintViolation.get("message")),
                                            (String) null))
                            .setMessageTemplate(
                                    getValueToSet(STRING.decode(jsonConstraintViolation.get("messageTemplate")),
                                            (String) null))
                            .setPropertyPath(propertyPath).build();

                    constraintViolations.add(constraintViolation);
                }
            }
        }

        // message stays null when the JSON has no usable message.
        ConstraintViolationException rc = new ConstraintViolationException(message, constraintViolations);

        return rc;
    }
}
