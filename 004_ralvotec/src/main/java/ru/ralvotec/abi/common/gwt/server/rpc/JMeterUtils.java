/*
 * Serializes any object to JSON with Gson and prefixes it with //OK; a null object, which Gson
 * renders as null, yields just //OK.
 */
package ru.ralvotec.abi.common.gwt.server.rpc;

import com.google.gson.Gson;

public class JMeterUtils {
    public static String generateJsonResponse(Object obj) {
        String response = new Gson().toJson(obj);
        return "//OK" + ("null".equals(response)? "" : response);
    }
}
