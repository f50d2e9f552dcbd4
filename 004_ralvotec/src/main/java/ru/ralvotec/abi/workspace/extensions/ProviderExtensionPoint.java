package ru.ralvotec.abi.workspace.extensions;

/**
 * Asks every provider and returns the single non-null answer, or null when none answers.
 */
public class ProviderExtensionPoint<R, A> extends BaseExtensionPoint<ProviderExtension<R, A>> implements ProviderExtension<R, A> {


    public ProviderExtensionPoint(String id) {
        super(id);
    }

    @Override
    public R get(A a) {
        R result = null;
        for (ProviderExtension<R, A> extension : extensions) {
            R provided = extension.get(a);
            if (provided != null) {
                // A second non-null answer throws IllegalStateException, so at most one provider
                // may answer a given argument; providers returning null, x, y fail at y.
                if (result != null)
                    throw new IllegalStateException("Более чем чем один провайдер для точки расширения [" + getId() + "] вернул не пустой результат");
                result = provided;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T apply(Object... args) {
        return (T) get((A) args[0]);
    }

}
