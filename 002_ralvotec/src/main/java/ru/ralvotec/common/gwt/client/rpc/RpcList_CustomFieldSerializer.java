/*
 * GWT RPC custom field serializer that treats RpcList as a plain collection. The static serialize
 * and deserialize are the methods GWT's generated code finds by naming convention, and the
 * instance overrides delegate to them for callers using the CustomFieldSerializer API. Both go
 * through Collection_CustomFieldSerializerBase, which writes the element count and then each
 * element, and on reading adds the elements into the given instance.
 */
package ru.ralvotec.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;
import com.google.gwt.user.client.rpc.core.java.util.Collection_CustomFieldSerializerBase;

public final class RpcList_CustomFieldSerializer extends CustomFieldSerializer<RpcList>
{
    public static void deserialize(SerializationStreamReader streamReader, RpcList instance) throws SerializationException
    {
        Collection_CustomFieldSerializerBase.deserialize(streamReader, instance);
    }

    public static void serialize(SerializationStreamWriter streamWriter, RpcList instance) throws SerializationException
    {
        Collection_CustomFieldSerializerBase.serialize(streamWriter, instance);
    }

    @Override
    public void deserializeInstance(SerializationStreamReader streamReader, RpcList instance) throws SerializationException
    {
        deserialize(streamReader, instance);
    }

    @Override
    public void serializeInstance(SerializationStreamWriter streamWriter, RpcList instance) throws SerializationException
    {
        serialize(streamWriter, instance);
    }
}
