/*
 * Lets a RecordValue arrive either as a full JSON object or as a bare string or null, and writes
 * it back in the short string form when it has no id. Objects still go through Gson's default
 * adapter, found by skipping past this factory.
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

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();

        if (!RecordValue.class.isAssignableFrom(rawType)) {
            // Null tells Gson this factory does not handle the type, so the other factories are
            // tried.
            return null;
        }

        return (TypeAdapter<T>) new Adapter((TypeAdapter<RecordValue>) gson.getDelegateAdapter(this, type));
    }

    private static final class Adapter extends TypeAdapter<RecordValue> {
        private final TypeAdapter<RecordValue> defaultAdapter;

        Adapter(TypeAdapter<RecordValue> defaultAdapter) {
            super();
            this.defaultAdapter = defaultAdapter;
        }

        @Override
        public RecordValue read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                // JSON null reads as an empty RecordValue rather than as Java null.
                return new RecordValue();
            } else if (reader.peek() == JsonToken.STRING) {
                RecordValue result = new RecordValue();
                // A bare string such as "abc" yields a value with only its text set and no id.
                result.setText(reader.nextString());
                return result;
            } else {
                return defaultAdapter.read(reader);
            }
        }

        @Override
        public void write(JsonWriter writer, RecordValue value) throws IOException {
            if (value == null) {
                // Writing is asymmetric: null becomes an empty string, and a value without an id
                // is written as just its text.
                writer.value("");
            } else if (value.getId() == null) {
                writer.value(value.getText());
            } else
                defaultAdapter.write(writer, value);
        }
    }
}
