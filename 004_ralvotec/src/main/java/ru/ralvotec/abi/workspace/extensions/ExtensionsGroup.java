/*
 * Group that is given the Extensions manager it uses to run points.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface ExtensionsGroup {

    void setExtensionsManager(Extensions extensionsManager);

}
