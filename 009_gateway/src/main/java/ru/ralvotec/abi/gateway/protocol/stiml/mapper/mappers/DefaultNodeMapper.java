/*
 * Builds an object from a Node tree by reflection: map creates an instance of the requested class
 * and passes each of its fields to processField. For every field the MappingContext supplies a
 * NodeValueProvider, which pulls a raw value out of the node, and a TypeAdapter, which converts
 * that value before it is written into the new instance. A missing provider or adapter aborts the
 * mapping with StimlMapperException.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlNodeUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.NodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.StimlMapperException;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters.TypeAdapter;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.common.reflection.SskReflectionUtils;

public class DefaultNodeMapper implements NodeMapper {
    @Override
    public <T> T map(final MappingContext ctx, final Node node, Class<? extends T> cls) {
        // The class must be one SskReflectionUtils can instantiate, and the cast is unchecked.
        final T inst = (T) SskReflectionUtils.newInstance(cls);
        final Object target = inst;
        ReflectionUtils.doWithFields(cls, new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                processField(ctx, node, target, field);
            }
        });
        return inst;
    }

    private void processField(final MappingContext ctx, Node node, final Object target, Field field) {
        final Property prop = new Property(field, target);
        NodeValueProvider valueProvider = ctx.findValueProvider(prop);
        if (valueProvider == null)
            throw new StimlMapperException(String.format("ValueProvider for property [%s] not found", prop));
        if (node != null) {
            if (prop.hasAnyAnnotation(StimlNode.class)) {
                StimlNode stimlNode = prop.getAnnotation(StimlNode.class);
                // Narrowing applies only to this field because node is this call's own parameter,
                // so the provider then reads from the named child.
                node = StimlNodeUtils.findChild(node, stimlNode.value());
            }
        }
        Object value = valueProvider.get(ctx, node, prop);
        TypeAdapter typeAdapter = ctx.findTypeAdapter(prop, value);
        if (typeAdapter == null) {
            throw new StimlMapperException(String.format("TypeAdapter for property [%s] and value [%s] not found", prop, value));
        } else {
            value = typeAdapter.get(ctx, node, value, prop);
            // A null result leaves the field at whatever value the constructor gave it.
            if (value != null) {
                prop.setValue(value);
            }
        }
    }
}
