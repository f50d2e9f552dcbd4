/*
 * Extension identified by a string key used for lookup.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface RegistryExtension extends Extension {

    String getKey();

}
