/*
 * GWT RPC custom serializer for Node. It writes the scalar fields, then the children as a
 * collection, then the raw attributes as a count followed by name/value pairs, and reads them back
 * in that same order. Parsed attributes are not sent, so deserialize rebuilds them by feeding each
 * raw attribute through addRawAttribute. Children are attached with addNodes, which sets their
 * parent.
 */
package ru.ralvotec.abi.gateway.protocol.stiml;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;
import com.google.gwt.user.client.rpc.core.java.util.Collection_CustomFieldSerializerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public final class Node_CustomFieldSerializer extends CustomFieldSerializer<Node> {
	public static void serialize(final SerializationStreamWriter streamWriter, final Node instance) throws SerializationException {
		streamWriter.writeString(instance.getName());
		streamWriter.writeInt(instance.getFlags());
		streamWriter.writeString(instance.getContent());
		streamWriter.writeInt(instance.getTag());
		streamWriter.writeDouble(instance.getValue());
		// data goes as an object, so a null array survives the round trip.
		streamWriter.writeObject(instance.getData());

		Collection_CustomFieldSerializerBase.serialize(streamWriter, instance.getNodes());

		final List<Entry<String, Long>> rawAttributes = instance.getRawAttributes();
		// The count is written first because the reader loops over exactly that many pairs.
		streamWriter.writeInt(rawAttributes.size());
		for (Entry<String, Long> attr : rawAttributes) {
			streamWriter.writeString(attr.getKey());
			// Raw values are never null, since addRawAttribute stores them from a primitive long.
			streamWriter.writeLong(attr.getValue().longValue());
		}
	}

	public static void deserialize(final SerializationStreamReader streamReader, final Node instance) throws SerializationException {
		instance.setName(streamReader.readString());
		instance.setFlags(streamReader.readInt());
		instance.setContent(streamReader.readString());
		instance.setTag(streamReader.readInt());
		instance.setValue(streamReader.readDouble());
		instance.setData((byte[]) streamReader.readObject());

		// Children are collected into a list first, so addNodes can set their parent and index
		// them by name in one pass.
		final List<Node> nodes = new ArrayList<Node>();
		Collection_CustomFieldSerializerBase.deserialize(streamReader, nodes);
		instance.addNodes(nodes);

		final int attributesSize = streamReader.readInt();
		for (int i = 0; i < attributesSize; i++) {
			final String attribute = streamReader.readString();
			final long value = streamReader.readLong();
			instance.addRawAttribute(attribute, value);
		}
	}

	@Override
	public void deserializeInstance(final SerializationStreamReader streamReader, final Node instance) throws SerializationException {
		deserialize(streamReader, instance);
	}

	@Override
	public void serializeInstance(final SerializationStreamWriter streamWriter, final Node instance) throws SerializationException {
		serialize(streamWriter, instance);
	}
}
