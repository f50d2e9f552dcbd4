/*
 * Bundles a WidgetConfigItem with a WorkplaceWidgetItem so both can be passed as one Serializable
 * value.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

import java.io.Serializable;

import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WidgetConfigItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WorkplaceWidgetItem;

public class WorkplaceWidgetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private WidgetConfigItem widgetConfigItem;
    private WorkplaceWidgetItem workplaceWidgetItem;

    /**
     * Leaves both items null until the setters are called.
     */
    public WorkplaceWidgetInfo() {

    }

    /**
     * Stores the given references as they are, with no checks, so either may be null.
     */
    public WorkplaceWidgetInfo(WidgetConfigItem widgetConfigItem, WorkplaceWidgetItem workplaceWidgetItem) {
        this.widgetConfigItem = widgetConfigItem;
        this.workplaceWidgetItem = workplaceWidgetItem;
    }

    /**
     * Getters and setters hand out and accept the same object references, so edits to a returned
     * item change this bundle.
     */
    public WidgetConfigItem getWidgetConfigItem() {
        return widgetConfigItem;
    }

    public void setWidgetConfigItem(WidgetConfigItem widgetConfigItem) {
        this.widgetConfigItem = widgetConfigItem;
    }

    public WorkplaceWidgetItem getWorkplaceWidgetItem() {
        return workplaceWidgetItem;
    }

    public void setWorkplaceWidgetItem(WorkplaceWidgetItem workplaceWidgetItem) {
        this.workplaceWidgetItem = workplaceWidgetItem;
    }

}
