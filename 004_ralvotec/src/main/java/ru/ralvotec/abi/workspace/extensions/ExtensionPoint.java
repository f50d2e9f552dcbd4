/*
 * Named slot collecting extensions of one type, run through apply with untyped arguments.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.List;

public interface ExtensionPoint<E extends Extension> {

    String getId();

    void register(E extension);

    List<E> getExtensions();

    <T> T apply(Object ... args);

}
