/*
 * Mapped superclass that gives each JPA entity extending it a stringValue property, mapped into
 * the subclass's own table rather than a table of its own.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Основа моделей со строковым значением.
 */
@MappedSuperclass
public abstract class BaseStrModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String stringValue;

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
