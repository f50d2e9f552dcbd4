/*
 * Extension point that is itself a two-argument consumer, passing both arguments to every
 * registered extension in registration order.
 */
package ru.ralvotec.abi.workspace.extensions;

import com.google.common.collect.FluentIterable;

public class BiConsumerExtensionPoint<T1, T2> extends BaseExtensionPoint<BiConsumerExtension<T1, T2>> implements BiConsumerExtension<T1, T2> {


    public BiConsumerExtensionPoint(String id) {
        super(id);
    }

    @Override
    public void consume(T1 arg1, T2 arg2) {
        FluentIterable.from(extensions).forEach(e -> {
            e.consume(arg1, arg2);
        });
    }

    /**
     * Needs at least two arguments, cast unchecked to T1 and T2; always returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T apply(Object... args) {
        consume((T1)args[0], (T2) args[1]);
        return null;
    }
}
