package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.programs;

import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.WidgetType;

/**
 * A data set program created for a dashboard widget; the widget type picks the program template.
 */
public class WidgetConfigFieldContext implements ProgramContext {
    private static final long serialVersionUID = 1L;

    private String widgetName;
    private WidgetType widgetType;

    public WidgetConfigFieldContext() {
    }

    public WidgetConfigFieldContext(String widgetName, WidgetType widgetType) {
        this.widgetName = widgetName;
        this.widgetType = widgetType;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }
}
