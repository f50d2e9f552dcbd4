/*
 * Converts a StackTraceElement to and from a flat JSON object with className, methodName, fileName
 * and lineNumber fields. SerializableThrowableEncoderDecoder uses the shared INSTANCE for each
 * element of a stack trace array.
 */
package ru.ralvotec.rest.gwt.client;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import org.fusesource.restygwt.client.AbstractJsonEncoderDecoder;

public class StackTraceElementEncoderDecoder extends AbstractJsonEncoderDecoder<StackTraceElement> {

    public static final StackTraceElementEncoderDecoder INSTANCE = new StackTraceElementEncoderDecoder();

    @Override
    public JSONValue encode(StackTraceElement value) throws EncodingException {
        // A null element encodes as the JSON null value, and decode maps JSON null or an absent
        // value back to null, so nulls survive a round trip.
        if(value==null){
            return getNullType();
        }
        JSONObject rc = new JSONObject();

        isNotNullValuePut(STRING.encode(value.getClassName()), rc, "className");
        isNotNullValuePut(STRING.encode(value.getMethodName()), rc, "methodName");
        isNotNullValuePut(STRING.encode(value.getFileName()), rc, "fileName");
        isNotNullValuePut(INT.encode(value.getLineNumber()), rc, "lineNumber");

        return rc;
    }

    @Override
    public StackTraceElement decode(JSONValue value) throws DecodingException {
        if(value==null || value.isNull()!=null){
            return null;
        }
        JSONObject object = toObject(value);

        String className = getValueToSet(STRING.decode(object.get("className")), (String)null);
        String methodName = getValueToSet(STRING.decode(object.get("methodName")), (String)null);
        String fileName = getValueToSet(STRING.decode(object.get("fileName")), (String)null);
        // A missing lineNumber decodes as -1; for example, {"className":"A","methodName":"run"}
        // yields a frame with a null file name and line -1.
        int lineNumber = (int)getValueToSet(INT.decode(object.get("lineNumber")), -1);

        StackTraceElement rc = new StackTraceElement(className, methodName, fileName, lineNumber);

        return rc;
    }
}
