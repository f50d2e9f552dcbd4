/*
 * Builds the Gson instance used for com-server data. It hides members through
 * AnnotationExclusionStrategy and maps three model enums through fixed identifier tables. It also
 * installs the RecordValue and callback-parameter factories, accepts booleans given as numbers or
 * strings, and makes Map fields deserialize into HashMap. All setup happens inside createGson, so
 * each call returns a new, independent Gson; the class itself cannot be instantiated.
 */
package ru.ralvotec.abi.gateway.impl.com.refbook.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.bind.MapTypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.CellType;
import ru.ralvotec.abi.gateway.refbook.model.FontStyle;
import ru.ralvotec.common.gson.AnnotationExclusionStrategy;

public class StimateGsonFactory {
    /**
     * One shared adapter with no state serves both Boolean and boolean; it reads 0/1 forms but
     * writes plain JSON true or false.
     */
    private static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.booleanValue());
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Any nonzero integer is true, so 2 reads as true; nextInt throws for a
                    // fractional number such as 1.5.
                    return in.nextInt() != 0;
                case STRING:
                    String value = in.nextString();
                    // "1" and "0" are checked first; other strings go to Boolean.parseBoolean,
                    // which is true only for "true" in any case, so "yes" reads as false.
                    switch (value) {
                        case "1":
                            return true;
                        case "0":
                            return false;
                        default:
                            return Boolean.parseBoolean(value);
                    }
                default:
                    // Arrays and objects are rejected here.
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };
    private StimateGsonFactory() {
        super();
    }

    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy[]{new AnnotationExclusionStrategy()});
        builder.registerTypeAdapter(AlignType.class, new MangledEnumTypeAdapter<>(getAlignTypeIdents()));
        builder.registerTypeAdapter(CellType.class, new MangledEnumTypeAdapter<>(getCellTypeIdents()));
        builder.registerTypeAdapter(FontStyle.class, new MangledEnumTypeAdapter<>(getFontStyleIdents()));
        builder.registerTypeAdapterFactory(new RecordValueTypeAdapterFactory());
        builder.registerTypeAdapterFactory(new StimateCallbackParameterTypeAdapterFactory());
        // Both the boxed and the primitive type are registered, because Gson looks up adapters by
        // exact type.
        builder.registerTypeAdapter(Boolean.class, booleanAsIntAdapter);
        builder.registerTypeAdapter(boolean.class, booleanAsIntAdapter);

        // Для Map создаётся HashMap вместо реализации Gson по умолчанию
        boolean complexMapKeySerialization = false;
        Map<Type, InstanceCreator<?>> instanceCreators = new HashMap<>();
        // The creator is keyed by the raw Map interface, so a field declared as Map is built as a
        // HashMap.
        instanceCreators.put(Map.class, new InstanceCreator<Map<?, ?>>() {
            @Override
            public Map<?, ?> createInstance(Type type) {
                return new HashMap<>();
            }
        });
        ConstructorConstructor constructorConstructor = new ConstructorConstructor(instanceCreators);

        // With complexMapKeySerialization false, map keys are written as JSON object names from
        // their string form. Factories registered on the builder are tried before Gson's built-in
        // ones, so this map factory takes precedence.
        builder.registerTypeAdapterFactory(new MapTypeAdapterFactory(constructorConstructor, complexMapKeySerialization));

        return builder.create();
    }

    protected static Map<String, AlignType> getAlignTypeIdents() {
        Map<String, AlignType> result = new HashMap<>();
        // Identifiers match exactly, so "Left" is rejected when read.
        result.put("left", AlignType.LEFT);
        result.put("center", AlignType.CENTER);
        result.put("right", AlignType.RIGHT);
        return result;
    }

    protected static Map<String, CellType> getCellTypeIdents() {
        Map<String, CellType> result = new HashMap<>();
        result.put("int", CellType.INT);
        result.put("float", CellType.FLOAT);
        result.put("icon", CellType.ICON);
        result.put("boolean", CellType.BOOLEAN);
        // Both "boolean" and "bool" read as BOOLEAN; on write, whichever the HashMap iterates to
        // first is emitted.
        result.put("bool", CellType.BOOLEAN);
        result.put("money", CellType.MONEY);
        result.put("string", CellType.STRING);
        result.put("date", CellType.DATE);
        result.put("refBook", CellType.REF_BOOK);
        result.put("object", CellType.OBJECT);
        return result;
    }

    protected static Map<String, FontStyle> getFontStyleIdents() {
        Map<String, FontStyle> result = new HashMap<>();
        result.put("bold", FontStyle.BOLD);
        result.put("italic", FontStyle.ITALIC);
        result.put("underline", FontStyle.UNDERLINE);
        result.put("strike", FontStyle.STRIKE);
        return result;
    }
}
