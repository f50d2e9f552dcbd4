/*
 * Sends a Bean Validation constraint violation over GWT-RPC as two values, the message string and
 * then the property path object, and rebuilds a violation from them on the receiving side.
 * serialize writes them and instantiate reads them back in the same order, so a change to one must
 * be mirrored in the other. hasCustomInstantiateInstance returns true, so GWT builds the object
 * through instantiateInstance; deserialize then has nothing left to read. The instance methods
 * only delegate to the static ones.
 */
package org.hibernate.validator.internal.engine;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

import java.util.HashMap;

import javax.validation.Path;

/**
 * GWT-RPC serializer of a validation error, which the data layer's serialization policy lets the
 * server send to the browser (WorkspaceDataSerializationPolicy). GWT looks it up beside the type;
 * only the message and the property path travel.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ConstraintViolationImpl_CustomFieldSerializer extends CustomFieldSerializer<ConstraintViolationImpl> {

    public static void deserialize(SerializationStreamReader streamReader, ConstraintViolationImpl instance) {
        // everything is read by instantiate
    }

    public static ConstraintViolationImpl<Object> instantiate(SerializationStreamReader streamReader)
            throws SerializationException {
        String message = streamReader.readString();
        // Read with readObject, so the path goes through the serializer registered for its runtime
        // type, such as PathImpl_CustomFieldSerializer for PathImpl.
        Path propertyPath = (Path) streamReader.readObject();
        // Every argument besides the message and the path is null or a new empty map, so the
        // rebuilt violation holds nothing else from the sender.
        return (ConstraintViolationImpl<Object>) ConstraintViolationImpl.<Object>forBeanValidation(null,
                new HashMap<>(), new HashMap<>(), message, null, null, null, null, propertyPath, null, null, null);
    }

    public static void serialize(SerializationStreamWriter streamWriter, ConstraintViolationImpl instance)
            throws SerializationException {
        streamWriter.writeString(instance.getMessage());
        streamWriter.writeObject(instance.getPropertyPath());
    }

    @Override
    public void deserializeInstance(SerializationStreamReader streamReader, ConstraintViolationImpl instance) {
        deserialize(streamReader, instance);
    }

    @Override
    public boolean hasCustomInstantiateInstance() {
        return true;
    }

    @Override
    public ConstraintViolationImpl instantiateInstance(SerializationStreamReader streamReader)
            throws SerializationException {
        return instantiate(streamReader);
    }

    @Override
    public void serializeInstance(SerializationStreamWriter streamWriter, ConstraintViolationImpl instance)
            throws SerializationException {
        serialize(streamWriter, instance);
    }
}
