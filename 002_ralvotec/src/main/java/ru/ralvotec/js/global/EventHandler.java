/*
 * JavaScript-callable function type that receives a DOM event and returns any value.
 */
package ru.ralvotec.js.global;

import elemental2.dom.Event;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface EventHandler <E extends Event> {
    
    Object handle (E e);
        
}
