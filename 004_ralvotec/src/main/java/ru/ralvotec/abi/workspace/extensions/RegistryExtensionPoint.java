/*
 * Returns the first registered extension whose key equals the first argument, or null when no key
 * matches.
 */
package ru.ralvotec.abi.workspace.extensions;

import com.google.common.collect.FluentIterable;

public class RegistryExtensionPoint<T> extends BaseExtensionPoint<RegistryExtension> {


    public RegistryExtensionPoint(String id) {
        super(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E apply(Object... args) {
        return (E) FluentIterable.from(extensions).firstMatch(e -> e.getKey().equals(args[0])).orNull();
    }

}
