/*
 * Maps enum values to and from fixed string identifiers supplied in a map, in place of Gson's
 * default handling by constant name.
 */
package ru.ralvotec.abi.gateway.impl.com.refbook.gson;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

public class MangledEnumTypeAdapter<E> extends TypeAdapter<E> {
    /**
     * Table from identifier to value; lookup is exact and case-sensitive, and several identifiers
     * may share one value.
     */
    private final Map<String, E> idents;

    public MangledEnumTypeAdapter(Map<String, E> idents) {
        super();
        this.idents = idents;
    }

    @Override
    public E read(JsonReader reader) throws IOException {
        // JSON null reads as null without a lookup; any other token must be a string or a number,
        // because nextString throws otherwise.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        String ident = reader.nextString();
        E result = idents.get(ident);
        if (result == null) {
            throw new JsonParseException("Неизвесный идентификатор перечисления: " + ident);
        }
        return result;
    }

    @Override
    public void write(JsonWriter writer, E value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        // Linear reverse search: when two identifiers share a value, the one written is whichever
        // the map iterates to first.
        for (Map.Entry<String, E> identEntry : idents.entrySet()) {
            if (identEntry.getValue().equals(value)) {
                writer.value(identEntry.getKey());
                return;
            }
        }
        // A value missing from the map throws here.
        throw new JsonParseException("Неизвестное значение перечисления: " + value);
    }

}
