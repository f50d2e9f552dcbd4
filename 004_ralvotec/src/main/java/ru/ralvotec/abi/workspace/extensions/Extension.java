/*
 * Marker type shared by all extensions; it declares no methods.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface Extension {

}
