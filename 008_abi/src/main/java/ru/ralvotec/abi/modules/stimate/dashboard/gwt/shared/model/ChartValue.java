/*
 * One chart point, made of a numeric id, a label, a value and an optional color string, all set
 * through plain setters.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

import java.io.Serializable;

/**
 * One bar of a chart; the color is optional.
 */
public class ChartValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /**
     * Boxed Double, so a bar can have no value at all, while id is a primitive int that defaults
     * to 0.
     */
    private Double value;
    private String color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
