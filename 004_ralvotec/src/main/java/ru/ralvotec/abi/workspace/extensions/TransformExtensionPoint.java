/*
 * Extension point that chains its registered transforms: each one's output feeds the next, and the
 * whole chain is exposed as a transform in its own right.
 */
package ru.ralvotec.abi.workspace.extensions;

public class TransformExtensionPoint<T, M extends T> extends BaseExtensionPoint<TransformExtension<T, M>> implements TransformExtension<T, M> {

    public TransformExtensionPoint(String id) {
        super(id);
    }

    @Override
    public M transform(T t) {
        // With no registered extensions, this cast input comes back unchanged.
        M m = (M) t;
        for (TransformExtension<T, M> item : extensions) {
            m = item.transform(m);
        }
        return m;
    }

    @Override
    public Object apply(Object... args) {
        // Only the first argument is used; it is treated as the value to transform.
        return transform((T) args[0]);
    }

}
