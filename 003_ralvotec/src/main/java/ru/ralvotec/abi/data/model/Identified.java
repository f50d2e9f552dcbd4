/*
 * Contract for any object that exposes an Integer identifier.
 */
package ru.ralvotec.abi.data.model;

public interface Identified {
	Integer getId ();

}
