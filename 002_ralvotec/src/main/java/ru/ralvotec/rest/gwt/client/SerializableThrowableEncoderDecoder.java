/*
 * Converts SerializableThrowable to and from a JSON object with designatedType,
 * exactDesignatedTypeKnown, message, stackTrace and cause fields. Stack frames go through
 * StackTraceElementEncoderDecoder, and the cause is handled by recursion through INSTANCE, so a
 * chain of three exceptions becomes three nested objects.
 */
package ru.ralvotec.rest.gwt.client;

import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import org.fusesource.restygwt.client.AbstractJsonEncoderDecoder;

public class SerializableThrowableEncoderDecoder extends AbstractJsonEncoderDecoder<SerializableThrowable> {

    public static final SerializableThrowableEncoderDecoder INSTANCE = new SerializableThrowableEncoderDecoder();

    @Override
    public JSONValue encode(SerializableThrowable value) throws EncodingException {
        if(value==null){
            return getNullType();
        }
        JSONObject rc = new JSONObject();

        isNotNullValuePut(STRING.encode(value.getDesignatedType()), rc, "designatedType");
        isNotNullValuePut(BOOLEAN.encode(value.isExactDesignatedTypeKnown()), rc, "exactDesignatedTypeKnown");
        isNotNullValuePut(STRING.encode(value.getMessage()), rc, "message");
        isNotNullValuePut(toJSON(value.getStackTrace(), StackTraceElementEncoderDecoder.INSTANCE), rc, "stackTrace");

        Throwable cause = value.getCause();
        if (cause != null) {
            // A plain Throwable cause is first converted with SerializableThrowable.fromThrowable,
            // so every level of the chain is written in the same shape.
            if(!(cause instanceof SerializableThrowable)) {
                cause = SerializableThrowable.fromThrowable(cause);
            }
            isNotNullValuePut(INSTANCE.encode((SerializableThrowable)cause), rc, "cause");
        }

        return rc;
    }

    @Override
    public SerializableThrowable decode(JSONValue value) throws DecodingException {
        if(value==null || value.isNull()!=null){
            return null;
        }
        JSONObject object = toObject(value);

        // The throwable is built with only its message; a missing message field decodes to null.
        SerializableThrowable rc = new SerializableThrowable(null, getValueToSet(STRING.decode(object.get("message")), null));

        // A missing exactDesignatedTypeKnown field defaults to false.
        rc.setDesignatedType(getValueToSet(STRING.decode(object.get("designatedType")), null),
                getValueToSet(BOOLEAN.decode(object.get("exactDesignatedTypeKnown")), Boolean.FALSE));

        rc.setStackTrace(toArray(object.get("stackTrace"), StackTraceElementEncoderDecoder.INSTANCE,
                new StackTraceElement[object.get("stackTrace").isArray().size()]));

        JSONValue cause = object.get("cause");
        if (cause!=null && cause.isNull()==null) {
            // Causes are rebuilt depth-first, each attached to its parent through initCause.
            rc.initCause(INSTANCE.decode(cause));
        }

        return rc;
    }
}
