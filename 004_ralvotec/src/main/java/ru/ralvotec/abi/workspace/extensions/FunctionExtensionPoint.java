/*
 * Applies each registered function to the first argument and returns the non-null results in
 * registration order; with no functions the list is empty.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.LinkedList;
import java.util.List;

public class FunctionExtensionPoint<T, R> extends BaseExtensionPoint<FunctionExtension<T, R>> {

    public FunctionExtensionPoint(String id) {
        super(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E apply(Object... args) {
        List<R> result = new LinkedList<>();
        for (FunctionExtension<T, R> extension : extensions) {
            R r = extension.apply((T) args[0]);
            if (r != null) {
                result.add(r);
            }
        }
        return (E)result;
    }

}
