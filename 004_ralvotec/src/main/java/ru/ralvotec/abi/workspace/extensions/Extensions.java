/*
 * Lookup side of the extension system: finds points by id, runs a point's apply, and returns
 * registered extensions groups by class.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface Extensions {


    <T extends ExtensionPoint<? extends Extension>> T point(String id);

    <E extends Extension, T extends ExtensionPoint<E>> T point(String id, Class<E> extensionType);

    <T> T apply(String extensionPointId, Object ... args);

    <T extends ExtensionsGroup> T group(Class<T> groupClass);

}
