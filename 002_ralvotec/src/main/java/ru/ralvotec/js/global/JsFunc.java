/*
 * JavaScript-callable function type that maps two arguments to one result.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface JsFunc<T, U, R> {
    R apply(T t, U u);
}
