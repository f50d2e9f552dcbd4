/*
 * Wraps a raw stimate response, normally a JSON string, and answers questions about it through a
 * Gson tree that is parsed on first use and then kept. isIntermediateResponse checks for a result
 * object whose break flag is "1". Only then does asIntermediateResponse turn that result into a
 * StimateIntermediateResponse, with buildParams and buildParamsList recursively copying nested
 * objects, arrays and scalars. The error methods read the top-level error and info members of the
 * same tree.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.AbstractStimateResponse;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.shared.InvalidStimateResponseException;
import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;

public class StimateJsonResponse extends AbstractStimateResponse {
    private final Object response;
    private JsonElement json;

    public StimateJsonResponse(Object response) {
        super(response);
        this.response = response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T as() {
        // Unchecked cast, so a non-String response fails only where it is assigned to String in
        // asJson, with ClassCastException.
        return (T) response;
    }

    public JsonElement asJson() {
        if (json == null) {
            if (response == null) return null;
            final String value = as();
            JsonParser parser = new JsonParser();
            try {
                json = parser.parse(value);
            } catch (JsonSyntaxException e) {
                // Text without a leading brace is retried inside braces, so "a":1 becomes {"a":1}.
                // This retry result is not stored in json and is parsed again on each call.
                if (!value.startsWith("{"))
                    return parser.parse("{" + value + "}");
                else
                    throw e;
            }
        }
        return json;
    }

    public StimateJsonResponseReader readJson(GsonBean gson) {
        return new StimateJsonResponseReader(gson, this);
    }

    @Override
    public StimateIntermediateResponse asIntermediateResponse() {
        // The shape checks in isIntermediateResponse guarantee below that getResult is a JSON
        // object.
        if (!isIntermediateResponse()) return null;
        final JsonObject obj = getResult().getAsJsonObject();
        final StimateIntermediateResponse result = new StimateIntermediateResponse();
        // module and token are read unconditionally; params and jsonData are optional and left
        // unset when absent.
        result.setModule(obj.get("module").getAsString());
        result.setToken(obj.get("token").getAsString());
        final JsonObject params = obj.getAsJsonObject("params");
        if (params != null) {
            result.getContext().setRequestId(params.has("requestId") ? params.get("requestId").getAsString() : null);
            result.setParams(buildParams(params));
        }
        JsonObject jsonData = obj.getAsJsonObject("jsonData");
        if (jsonData != null) {
            result.setData(buildParams(jsonData));
        }
        return result;

    }

    private Map<String, StimateIntermediateResponseParameter> buildParams(JsonObject params) {
        // Keys are ordered by the comparator; keys it treats as equal share one entry, and the
        // later one wins.
        Map<String, StimateIntermediateResponseParameter> result = new TreeMap<>(new CaseInsensitiveStringComparator());
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            // A JSON null becomes a null map value; any other primitive becomes its text, so 5
            // becomes "5" and true becomes "true".
            if (entry.getValue().isJsonArray())
                result.put(entry.getKey(), buildParamsList(entry.getValue().getAsJsonArray()));
            else if (entry.getValue().isJsonObject())
                result.put(entry.getKey(), new StimateIntermediateResponseParameter(buildParams(entry.getValue().getAsJsonObject())));
            else if (entry.getValue().isJsonNull())
                result.put(entry.getKey(), null);
            else
                result.put(entry.getKey(), new StimateIntermediateResponseParameter(entry.getValue().getAsString()));
        }
        return result;
    }

    private StimateIntermediateResponseParameter buildParamsList(JsonArray jsonArray) {
        List<StimateIntermediateResponseParameter> list = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            if (jsonElement.isJsonArray())
                list.add(buildParamsList(jsonElement.getAsJsonArray()));
            else if (jsonElement.isJsonObject())
                list.add(new StimateIntermediateResponseParameter(buildParams(jsonElement.getAsJsonObject())));
            else if (jsonElement.isJsonNull())
                list.add(null);
            else
                list.add(new StimateIntermediateResponseParameter(jsonElement.getAsString()));
        }
        // The whole array becomes one parameter wrapping the list; nulls stay as null entries.
        return new StimateIntermediateResponseParameter(list);
    }

    public JsonElement asJson(String memberName) {
        final JsonObject object = asJsonObject();
        return object != null ? object.get(memberName) : null;
    }

    public JsonObject asJsonObject() {
        final JsonElement element = asJson();
        // getAsJsonObject throws IllegalStateException when the parsed root isn't an object, such
        // as a bare array.
        return element != null ? element.getAsJsonObject() : null;
    }

    public JsonObject asJsonObject(String memberName) {
        final JsonElement element = asJson(memberName);
        return element != null ? element.getAsJsonObject() : null;
    }

    public JsonArray asJsonArray(String memberName) {
        final JsonElement element = asJson(memberName);
        return element != null ? element.getAsJsonArray() : null;
    }

    public boolean isJson() {
        try {
            return asJson() != null;
        } catch (JsonSyntaxException e) {
            // Only syntax errors count as "not JSON"; a null response also gives false because
            // asJson returns null.
            return false;
        }
    }

    @Override
    public boolean isIntermediateResponse() {
        if (isEmpty()) return false;
        if (!isJson()) return false;
        final JsonElement json = asJson();
        if (!json.isJsonObject()) return false;
        final JsonObject obj = json.getAsJsonObject();
        if (!obj.has("result")) return false;
        if (!obj.get("result").isJsonObject()) return false;
        JsonObject result = obj.getAsJsonObject("result");
        if (!result.has("break")) return false;
        // getAsString accepts the number 1 as well as the string "1", so both
        // {"result":{"break":1}} and {"result":{"break":"1"}} count as intermediate, while "0" or
        // a missing break does not.
        return "1".equals(result.get("break").getAsString());
    }

    @Override
    public boolean hasError() {
        return asJsonObject().has("error");
    }

    @Override
    public String getErrorMessage() {
        JsonElement el = asJson("error");
        return el != null ? el.getAsString() : null;
    }

    @Override
    public Map<String, String> getErrorAttributes() {
        Map<String, String> attributes = new HashMap<>();
        JsonElement el = asJson("info");
        if (el == null) {
            return Collections.emptyMap();
        } else if (el.isJsonPrimitive()) {
            // getAsString drops JSON quoting, so a string "x" is stored as "x", like nested
            // values below.
            attributes.put("info", el.getAsString());
        } else if (el.isJsonObject()) {
            JsonObject jsonObject = el.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Only flat info objects are accepted: {"code":7} gives code -> "7", while a
                    // nested object or array throws.
                    attributes.put(entry.getKey(), entry.getValue().getAsString());
                } else {
                    throw new InvalidStimateResponseException("JSON-объект сообщения об ошибке содержит элемент info, который включает в себя свойства непримитивного типа");
                }
            }
        }
        // An info array matches no branch above and comes back as this empty map.
        return attributes;
    }

    public JsonElement getResult() {
        return asJson("result");
    }

    @Override
    public boolean isEmpty() {
        if (response == null) return true;
        // A non-empty string, or any object that isn't a String, counts as non-empty.
        if (response instanceof String) return ((String) response).isEmpty();
        return false;
    }

    @Override
    public String toString() {
        return response != null ? response.toString() : "null";
    }

}
