/*
 * Contributor that declares its extension points on the given manager.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface HasExtensionPoints {

    void contributeExtensionPoints(ExtensionPointsManager extensionsManager);

}
