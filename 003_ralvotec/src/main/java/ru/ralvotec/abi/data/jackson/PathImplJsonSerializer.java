/*
 * Serializes a Bean Validation property path as a JSON array holding one name/index object per
 * node, in path order; a null path is written as an empty array.
 */
package ru.ralvotec.abi.data.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import javax.validation.Path;

import org.hibernate.validator.internal.engine.path.PathImpl;

class PathImplJsonSerializer extends JsonSerializer<PathImpl> {

	@Override
	public void serialize (PathImpl value, JsonGenerator gen, SerializerProvider serializers)
	        throws IOException {
		gen.writeStartArray();
		if (value != null) {
			for (Path.Node node : value) {
				gen.writeStartObject();
				gen.writeObjectField("name", node.getName());
				// Index is null for nodes that have none, and is then written as JSON null.
				gen.writeObjectField("index", node.getIndex());
				gen.writeEndObject();
			}
		}
		gen.writeEndArray();

	}

}
