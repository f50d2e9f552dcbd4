/*
 * Sends a validation property path over GWT-RPC as a single string. serialize writes the path's
 * toString and instantiate parses it back with createPathFromString. The whole path is read while
 * instantiating, and hasCustomInstantiateInstance returns true so GWT takes that route. The round
 * trip keeps only what the string form carries.
 */
package org.hibernate.validator.internal.engine.path;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

/**
 * GWT-RPC serializer of the property path of a validation error (see
 * ConstraintViolationImpl_CustomFieldSerializer): the path travels as its string form.
 */
public class PathImpl_CustomFieldSerializer extends CustomFieldSerializer<PathImpl> {

    public static void deserialize(SerializationStreamReader streamReader, PathImpl instance) {
        // everything is read by instantiate
    }

    public static PathImpl instantiate(SerializationStreamReader streamReader) throws SerializationException {
        // The string is the one toString wrote on the sending side, so it has to be a form
        // createPathFromString accepts.
        return PathImpl.createPathFromString(streamReader.readString());
    }

    public static void serialize(SerializationStreamWriter streamWriter, PathImpl instance)
            throws SerializationException {
        streamWriter.writeString(instance.toString());
    }

    @Override
    public void deserializeInstance(SerializationStreamReader streamReader, PathImpl instance) {
        deserialize(streamReader, instance);
    }

    @Override
    public boolean hasCustomInstantiateInstance() {
        return true;
    }

    @Override
    public PathImpl instantiateInstance(SerializationStreamReader streamReader) throws SerializationException {
        return instantiate(streamReader);
    }

    @Override
    public void serializeInstance(SerializationStreamWriter streamWriter, PathImpl instance)
            throws SerializationException {
        serialize(streamWriter, instance);
    }
}
