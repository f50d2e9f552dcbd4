/*
 * Contract for objects that produce a value of type T from build().
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

public interface Builder<T> {
    T build();
}
