/*
 * Abstract base for list-style widget metadata adding a display type, Grid or Strip, left null
 * until set.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

public abstract class ListWidgetMetadata extends WidgetMetadata {
    private static final long serialVersionUID = 1;

    public enum Type {
        Grid, Strip
    };

    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
