/*
 * JavaScript-callable function type that maps one argument of type T to a result R.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface JsBiFunc<T, R> {
    R apply(T a);
}
