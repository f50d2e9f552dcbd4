/*
 * JavaScript-callable function type with no arguments that returns a value.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface JsSupplier<T> {
    T get();
}
