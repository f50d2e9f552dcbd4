/*
 * JavaScript-callable function type that takes one argument and returns nothing.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface JsConsumer<T> {
    void accept(T t);
}
