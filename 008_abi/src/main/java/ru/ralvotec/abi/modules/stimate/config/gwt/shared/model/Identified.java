/*
 * Serializable contract for records that expose a nullable Integer id through a getter and setter.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

public interface Identified extends Serializable {
    Integer getId();
    void setId(Integer id);
}
