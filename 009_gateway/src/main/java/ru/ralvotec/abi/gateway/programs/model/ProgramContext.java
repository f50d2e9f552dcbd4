/*
 * Marker interface with no members that only makes program contexts Serializable.
 */
package ru.ralvotec.abi.gateway.programs.model;

import java.io.Serializable;

public interface ProgramContext extends Serializable {

}
