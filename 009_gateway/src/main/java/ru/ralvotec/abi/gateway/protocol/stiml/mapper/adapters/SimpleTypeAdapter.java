/*
 * Returns the value unchanged, cast to T; canAdapt accepts null or any instance of the type a
 * subclass binds to T.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import com.google.common.reflect.TypeToken;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

public class SimpleTypeAdapter<T> implements TypeAdapter<T> {

    private TypeToken<T> type;

    @SuppressWarnings("unchecked")
    @Override
    public T get(MappingContext ctx, Node node, Object value, Property property) {
        return (T) value;
    }

    @Override
    public boolean canAdapt(Object value) {
        if (value == null) {
            return true;
        }
        return getType().isSupertypeOf(value.getClass());
    }

    protected TypeToken<T> getType() {
        if (type == null) {
            // Resolves T against the runtime subclass, so for StringTypeAdapter it yields String
            // and canAdapt(5) is false; an anonymous subclass is used because this TypeToken
            // constructor is protected.
            type = new TypeToken<T>(getClass()) {
                private static final long serialVersionUID = 1L;
            };
        }
        return type;
    }
}
