/*
 * Common base for extension points, holding a required non-null id and a list of registered
 * extensions in registration order; apply is left to subclasses.
 */
package ru.ralvotec.abi.workspace.extensions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseExtensionPoint<E extends Extension> implements ExtensionPoint<E> {

    private final String id;

    protected final List<E> extensions = new ArrayList<>();

    public BaseExtensionPoint(String id) {
        Preconditions.checkNotNull(id);
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void register(E extension) {
        extensions.add(extension);
    }

    @Override
    public List<E> getExtensions() {
        // Returns the live list, so changes made through it alter this point's extensions.
        return extensions;
    }

}
