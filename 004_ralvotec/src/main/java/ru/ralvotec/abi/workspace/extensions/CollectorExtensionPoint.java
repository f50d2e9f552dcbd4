/*
 * Asks each registered provider with the first argument and returns a list of the non-null results
 * in registration order.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.LinkedList;
import java.util.List;

public class CollectorExtensionPoint<R, A> extends BaseExtensionPoint<ProviderExtension<R, A>> {

    public CollectorExtensionPoint(String id) {
        super(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T apply(Object... args) {
        List<R> result = new LinkedList<>();
        for (ProviderExtension<R, A> extension : extensions) {
            R r = extension.get((A) args[0]);
            if (r != null) {
                result.add(r);
            }
        }

        // With no providers, or only null results, the list is empty rather than null.
        return (T)result;
    }
}
