/*
 * Declares an extension that turns a value of type T into a value of its subtype M.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface TransformExtension<T, M extends T> extends Extension {
    M transform(T t);
}
