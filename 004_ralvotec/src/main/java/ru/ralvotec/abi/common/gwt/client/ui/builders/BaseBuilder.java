/*
 * Base for fluent builders; self() returns this cast to the concrete subclass T.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

public abstract class BaseBuilder<T extends BaseBuilder<T, R>, R> implements Builder<R> {

    protected BaseBuilder() {
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }
}
