/*
 * Base data of a dashboard widget: which workplace widget it is, its name, grid position and
 * height, whether it can be resized and how often it reloads. All fields are primitives or strings
 * with plain accessors.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

import java.io.Serializable;

/**
 * Placement and common settings of one dashboard widget; subclasses add the widget's data source.
 * The refresh interval is in seconds, 0 means no refresh.
 */
public class WidgetMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as an int, so it reads 0 until set, unlike the boxed ids of WorkplaceWidgetItem.
     */
    private int workplaceWidgetId;
    private String name;
    private int column;
    private int row;
    private int height;
    private boolean resizable;
    /**
     * Seconds between refreshes; for example, 60 reloads once a minute, while the default 0 turns
     * refreshing off.
     */
    private int refreshInterval;

    public int getWorkplaceWidgetId() {
        return workplaceWidgetId;
    }

    public void setWorkplaceWidgetId(int workplaceWidgetId) {
        this.workplaceWidgetId = workplaceWidgetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
