package ru.ralvotec.abi.modules.stimate.common.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

class NodeJsonSerializer extends JsonSerializer<Node> {

	@Override
	public void serialize(Node value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// A null node is written as JSON null instead of an object.
		if(value==null){
			gen.writeNull();
			return;
		}
		gen.writeStartObject();
		// The field names written here must match the names the deserializer reads with path().
		gen.writeObjectField("name", value.getName());
		gen.writeObjectField("tag", value.getTag());
		gen.writeObjectField("flags", value.getFlags());
		gen.writeObjectField("content", value.getContent());
		// Jackson writes byte arrays as Base64 strings by default, which the deserializer decodes
		// back into bytes.
		gen.writeObjectField("data", value.getData());
		gen.writeObjectField("value", value.getValue());
		gen.writeObjectField("attributes", value.getRawAttributes());
		// Child nodes are written through the provider, so this serializer runs again for each
		// child while the module is registered.
		gen.writeObjectField("nodes", value.getNodes());
		gen.writeEndObject();
	}

}
