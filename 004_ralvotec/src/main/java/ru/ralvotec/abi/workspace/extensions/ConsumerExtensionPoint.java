/*
 * Extension point that is itself a consumer, handing the value to its registered consumers via
 * Lists.forEach.
 */
package ru.ralvotec.abi.workspace.extensions;

import ru.ralvotec.common.shared.util.Lists;

public class ConsumerExtensionPoint<T> extends BaseExtensionPoint<ConsumerExtension<T>> implements ConsumerExtension<T> {

    public ConsumerExtensionPoint(String id) {
        super(id);
    }

    @Override
    public void consume(T t) {
        Lists.forEach(extensions, e -> e.consume(t));
    }

    /**
     * Reads only the first argument and always returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T1> T1 apply(Object... args) {
        consume((T) args[0]);
        return null;
    }
}
