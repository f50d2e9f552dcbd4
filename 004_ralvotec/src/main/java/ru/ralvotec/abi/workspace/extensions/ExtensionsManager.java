/*
 * Registration side: adds extensions to points by id, checks that a point exists, and returns
 * points groups by class.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface ExtensionsManager {

    <E extends Extension> void registerExtension(String extensionPointId, E extension);

    boolean hasExtensionPoint(String extensionPointId);

    <T extends ExtensionPointsGroup> T pointsGroup(Class<T> groupClass);
}
