/*
 * Contributor that registers its extensions on the given manager.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface HasExtensions {

    void contributeExtensions(ExtensionsManager extensionsManager);

}
