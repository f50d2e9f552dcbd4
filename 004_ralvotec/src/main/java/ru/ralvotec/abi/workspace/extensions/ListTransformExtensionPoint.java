/*
 * Chains the registered transforms, each receiving the previous one's output, starting from the
 * input list.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.List;

public class ListTransformExtensionPoint<T, M extends T> extends BaseExtensionPoint<ListTransformExtension<T, M>> implements ListTransformExtension<T, M> {

    public ListTransformExtensionPoint(String id) {
        super(id);
    }

    @Override
    public List<M> transform(List<T> list) {
        // With no extensions the input list itself is returned, cast unchecked; with transforms f
        // then g, input [a] yields g(f([a])).
        List<M> result = (List<M>) list;
        for (ListTransformExtension<T, M> extension : extensions) {
            result = extension.transform((List<T>) result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R> R apply(Object... args) {
        return (R) transform((List<T>)args[0]);
    }
}
