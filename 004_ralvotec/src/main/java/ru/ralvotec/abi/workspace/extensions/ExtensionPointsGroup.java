/*
 * Group that receives one manager for declaring points and one for registering extensions.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface ExtensionPointsGroup {

    void setExtensionPointsManager(ExtensionPointsManager extensionPointsManager);

    void setExtensionsManager(ExtensionsManager extensionsManager);

}
