/*
 * JavaScript-callable function type that takes two arguments and returns nothing.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface JsBiConsumer<T, U> {
    void accept(T t, U u);
}
