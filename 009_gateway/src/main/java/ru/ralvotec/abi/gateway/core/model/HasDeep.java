/*
 * Contract for objects that expose an integer deep value for reading only.
 */
package ru.ralvotec.abi.gateway.core.model;

public interface HasDeep {
	int getDeep();
}
