/*
 * Native view of a STOMP frame object, holding its command, its string-valued header map, its body
 * text and its header-escaping flag.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;
import jsinterop.base.JsPropertyMap;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public abstract class StompFrame {
    
    public String command;
    public JsPropertyMap<String> headers;
    public String body;
    public boolean escapeHeaderValues;
    
}
