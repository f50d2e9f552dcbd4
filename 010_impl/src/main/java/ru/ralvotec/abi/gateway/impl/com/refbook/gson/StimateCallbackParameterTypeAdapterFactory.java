/*
 * Maps arbitrary JSON into a tree of StimateIntermediateResponseParameter nodes and writes such
 * trees back. Reading recurses through arrays and objects and turns every scalar into a string
 * node, so numbers and booleans lose their JSON type. Writing walks the same tree and emits each
 * scalar as a JSON string, so 42 read in is written back as "42".
 */
package ru.ralvotec.abi.gateway.impl.com.refbook.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

public class StimateCallbackParameterTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();

        if (!StimateIntermediateResponseParameter.class.isAssignableFrom(rawType)) {
            return null;
        }

        // The default adapter is looked up past this factory so that it does not resolve back to
        // Adapter.
        return (TypeAdapter<T>) new Adapter((TypeAdapter<StimateIntermediateResponseParameter>) gson.getDelegateAdapter(this, type));
    }


    private static final class Adapter extends TypeAdapter<StimateIntermediateResponseParameter> {
        private final TypeAdapter<StimateIntermediateResponseParameter> defaultAdapter;

        Adapter(TypeAdapter<StimateIntermediateResponseParameter> defaultAdapter) {
            super();
            this.defaultAdapter = defaultAdapter;
        }

        @Override
        public StimateIntermediateResponseParameter read(JsonReader reader) throws IOException {
            // nextString on a NUMBER returns its literal text, so 1.50 stays "1.50" with no round
            // trip through double.
            if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                return new StimateIntermediateResponseParameter(reader.nextString());
            } else if (reader.peek() == JsonToken.BOOLEAN) {
                // A boolean becomes its text, so true is stored as "true".
                return new StimateIntermediateResponseParameter(Boolean.toString(reader.nextBoolean()));
            } else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                List<StimateIntermediateResponseParameter> params = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each element is read by a recursive call, so arrays nested in arrays keep
                    // their shape.
                    StimateIntermediateResponseParameter value = read(reader);
                    params.add(value);
                }
                reader.endArray();
                return new StimateIntermediateResponseParameter(params);
            } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                // A HashMap keeps no key order, and a repeated name keeps only the last value
                // read.
                Map<String, StimateIntermediateResponseParameter> params = new HashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    if(reader.peek() == JsonToken.END_OBJECT)
                        break;
                    String name = reader.nextName();
                    StimateIntermediateResponseParameter param = read(reader);
                    params.put(name, param);
                }
                reader.endObject();
                return new StimateIntermediateResponseParameter(params);
            } else {
                // Any remaining token lands here; nextNull consumes a JSON null and yields an
                // empty parameter node.
                reader.nextNull();
                return new StimateIntermediateResponseParameter();
            }
        }

        @Override
        public void write(JsonWriter writer, StimateIntermediateResponseParameter value) throws IOException {
            // The checks run map, then array, then scalar; a scalar built from "true" writes the
            // string "true" in quotes, not the literal true.
            if (null == value || value.isNull())
                writer.nullValue();
            else if (value.isMap()) {
                writer.beginObject();
                for (Map.Entry<String, StimateIntermediateResponseParameter> entry : value.asMap().entrySet()) {
                    writer.name(entry.getKey());
                    // Values recurse through this same method, so nested maps and lists are
                    // written with their structure.
                    write(writer, entry.getValue());
                }
                writer.endObject();
            } else if (value.isArray()) {
                writer.beginArray();
                for (StimateIntermediateResponseParameter entry : value.asList()) {
                    write(writer, entry);
                }
                writer.endArray();
            } else {
                writer.value(value.asString());
            }

        }
    }
}
