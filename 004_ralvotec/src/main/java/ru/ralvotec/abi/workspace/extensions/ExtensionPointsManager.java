/*
 * Registers extension points by id and wires a points group and an extensions group to a manager.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface ExtensionPointsManager {

    <E extends Extension, T extends ExtensionPoint<E>> void registerExtensionPoint(T extensionPoint) throws IllegalArgumentException;

    void registerExtesionPointsGroup(ExtensionPointsGroup extensionPointGroup, ExtensionsGroup extensionsGroup);

}
