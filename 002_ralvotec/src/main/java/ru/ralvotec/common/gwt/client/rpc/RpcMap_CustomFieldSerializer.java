package ru.ralvotec.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;
import com.google.gwt.user.client.rpc.core.java.util.Map_CustomFieldSerializerBase;

public final class RpcMap_CustomFieldSerializer extends CustomFieldSerializer<RpcMap>
{
    /**
     * Uses the generic map format: the entry count followed by each key and value. The values are
     * read without an expected type, so an array value (e.g. a String[] parameter) is read whole.
     */
    public static void deserialize(SerializationStreamReader streamReader, RpcMap instance) throws SerializationException
    {
        Map_CustomFieldSerializerBase.deserialize(streamReader, instance);
    }

    public static void serialize(SerializationStreamWriter streamWriter, RpcMap instance) throws SerializationException
    {
        Map_CustomFieldSerializerBase.serialize(streamWriter, instance);
    }

    @Override
    public void deserializeInstance(SerializationStreamReader streamReader, RpcMap instance) throws SerializationException
    {
        deserialize(streamReader, instance);
    }

    @Override
    public void serializeInstance(SerializationStreamWriter streamWriter, RpcMap instance) throws SerializationException
    {
        serialize(streamWriter, instance);
    }
}
