/*
 * Chooses the adapter for a property and its raw value, trying these in order: a StimlTypeAdapter
 * annotation, a StimlNodeMapper annotation, an exact entry in the type map, enum types, array
 * types, a value already assignable to the property type, and last, nested-node mapping for null
 * or Node values. Fixed adapters are created once and shared across lookups, while the
 * node-mapper, pass-through and node adapters are created on each call. Any other case throws
 * StimlMapperException.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.StimlMapperException;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlTypeAdapter;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

public class TypeAdaptersRegistry {

    /**
     * Each is kept as a single instance, so its state, such as the annotated adapter's cache,
     * lasts as long as the registry.
     */
    private final AnnotatedTypeAdapter annotatedTypeAdapter = new AnnotatedTypeAdapter();
    private final NumberTypeAdapter numberTypeAdapter = new NumberTypeAdapter();
    private final EnumTypeAdapter enumTypeAdapter = new EnumTypeAdapter();
    private final ArrayTypeAdapter arrayTypeAdapter = new ArrayTypeAdapter();
    private final BooleanTypeAdapter booleanTypeAdapter = new BooleanTypeAdapter();

    private Map<Class<?>, TypeAdapter<?>> adapters;

    public TypeAdaptersRegistry() {
        adapters = new HashMap<>();
        adapters.put(String.class, new StringTypeAdapter());
        adapters.put(Date.class, new DateTypeAdapter());
        adapters.put(Boolean.class, booleanTypeAdapter);
        adapters.put(boolean.class, booleanTypeAdapter);
        adapters.put(Short.TYPE, numberTypeAdapter);
        adapters.put(Short.class, numberTypeAdapter);
        adapters.put(Byte.TYPE, numberTypeAdapter);
        adapters.put(Byte.class, numberTypeAdapter);
        adapters.put(Integer.TYPE, numberTypeAdapter);
        adapters.put(Integer.class, numberTypeAdapter);
        adapters.put(Long.TYPE, numberTypeAdapter);
        adapters.put(Long.class, numberTypeAdapter);
        adapters.put(Float.TYPE, numberTypeAdapter);
        adapters.put(Float.class, numberTypeAdapter);
        adapters.put(Double.TYPE, numberTypeAdapter);
        adapters.put(Double.class, numberTypeAdapter);

        adapters.put(BigDecimal.class, new BigDecimalTypeAdapter());
    }

    @SuppressWarnings("unchecked")
    public TypeAdapter<?> get(Property prop, Object value) {
        if (prop.hasAnyAnnotation(StimlTypeAdapter.class)) {
            return annotatedTypeAdapter;
        }

        if (prop.hasAnyAnnotation(StimlNodeMapper.class)) {
            return new NodeMapperTypeAdapter(prop.getAnnotation(StimlNodeMapper.class).value());
        }

        // Lookup is by exact class, so primitive and wrapper types each need their own key (int
        // and Integer both lead to the number adapter), and a subclass of a registered type does
        // not match its entry.
        TypeAdapter<?> adapter = adapters.get(prop.getType());

        if (adapter != null) {
            return adapter;
        }

        if (prop.getType().isEnum()) {
            return enumTypeAdapter;
        }

        if (prop.getType().isArray()) {
            return arrayTypeAdapter;
        }

        // For example, a List property that receives an already built List gets it unchanged.
        if (value != null && prop.getType().isAssignableFrom(value.getClass())) {
            return new ObjectTypeAdapter();
        }

        if (value == null || value instanceof Node) {
            return new NodeTypeAdapter();
        } else {
            throw new StimlMapperException(String.format(
                "There is no any suitable type adpaters for property [%s] and value [%s]", prop.getQualifiedName(),
                value));
        }
    }

    /**
     * A later registration for the same class replaces the earlier adapter, built-in entries
     * included.
     */
    public void register(Class<?> cls, TypeAdapter<?> adapter) {
        adapters.put(cls, adapter);
    }

}
