/*
 * Calls each registered supplier and returns their non-null values in registration order, or an
 * empty list when none gives one; apply ignores its arguments.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.LinkedList;
import java.util.List;

public class SupplierExtensionPoint<T> extends BaseExtensionPoint<SupplierExtension<T>> {


    public SupplierExtensionPoint(String id) {
        super(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E apply(Object... args) {
        List<T> result = new LinkedList<>();
        for (SupplierExtension<T> extension : extensions) {
            T t = extension.get();
            if (t != null) {
                result.add(t);
            }
        }
        return (E)result;
    }

}
