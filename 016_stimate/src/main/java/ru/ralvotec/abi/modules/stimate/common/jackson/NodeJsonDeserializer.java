/*
 * Rebuilds a Node tree from JSON in the layout the matching serializer writes. Scalar fields are
 * read with defaults, the data string is Base64-decoded, and attribute objects and child nodes are
 * walked, with each child built recursively.
 */
package ru.ralvotec.abi.modules.stimate.common.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.common.util.Base64;

class NodeJsonDeserializer extends JsonDeserializer<Node>{

	@Override
	public Node deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// The whole object is read as a tree first, so field order in the input does not matter.
		JsonNode jsonNode = p.getCodec().readTree(p);
		return deserialize(jsonNode);
	}

	/**
	 * Missing fields fall back to defaults: a null name and content, 0 for tag and flags, and 0.0
	 * for value. A missing data field, attributes field or nodes field is simply skipped.
	 */
	private Node deserialize(final JsonNode jsonNode){
		Node result = new Node();
		result.setName(jsonNode.path("name").asText(null));
		result.setTag(jsonNode.path("tag").asInt());
		result.setFlags(jsonNode.path("flags").asInt());
		result.setContent(jsonNode.path("content").asText(null));
		result.setValue(jsonNode.path("value").asDouble());

		// data
		String dataBase64 = jsonNode.path("data").asText(null);
		if(dataBase64!=null){
			result.setData(Base64.decode(dataBase64));
		}
		// attributes
		for(JsonNode attrNode : jsonNode.path("attributes")){
			// Each field of each attribute entry becomes a raw attribute holding a long, so
			// {"x":5} adds x=5; non-numeric values become 0 through asLong.
			attrNode.fields().forEachRemaining( entry -> result.addRawAttribute(entry.getKey(), entry.getValue().asLong()) );
		}
		// nodes
		for(JsonNode childNode : jsonNode.path("nodes")){
			result.addNode(deserialize(childNode));
		}
		return result;
	}
}
