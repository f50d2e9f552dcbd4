/*
 * Contract for editing a value, checking unsaved changes and reading it back.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

public interface IsValueEditor<T> {
    void edit(T value);

    boolean isDirty();

    T flushValue();
}
