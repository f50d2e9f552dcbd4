/*
 * Delegates conversion to the adapter class named in a property's StimlTypeAdapter annotation. It
 * creates each such adapter by reflection the first time it is needed and reuses it afterwards, so
 * one instance serves every property that names the same class.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlTypeAdapter;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.reflection.SskReflectionUtils;

class AnnotatedTypeAdapter implements TypeAdapter<Object> {

    /**
     * Keyed by adapter class, and the cached instance is shared by all properties and calls, so an
     * adapter named in the annotation must not keep per-call state.
     */
    private Map<Class<? extends TypeAdapter<?>>, TypeAdapter<?>> adaptersCache;

    AnnotatedTypeAdapter() {
        adaptersCache = new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object get(MappingContext ctx, Node node, Object value, Property property) {
        // Expects the property to carry the annotation; the registry returns this adapter only
        // after hasAnyAnnotation has found StimlTypeAdapter.
        StimlTypeAdapter adapterAnnotation = property.getAnnotation(StimlTypeAdapter.class);
        Class<? extends TypeAdapter<?>> adapterClass = adapterAnnotation.value();

        TypeAdapter<?> adapter = adaptersCache.get(adapterClass);
        if (adapter == null) {
            adapter = (TypeAdapter<Object>) SskReflectionUtils.newInstance(adapterClass);
            adaptersCache.put(adapterClass, adapter);
        }

        return adapter.get(ctx, node, value, property);
    }

    @Override
    public boolean canAdapt(Object value) {
        // here we can not determine, can we adopt object to specified type or not.
        // so, trusting user annotation.
        return true;
    }

}
