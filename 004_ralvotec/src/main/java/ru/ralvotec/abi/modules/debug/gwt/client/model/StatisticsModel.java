/*
 * Base class for debug-panel models built from a GWT StatisticsEvent. The constructor copies the
 * event's group, time, module name, subsystem, "type" parameter and all extra parameters.
 * Subclasses supply the id scheme, label, parent, predecessors and visibility. The id is built
 * lazily on the first getId call and then cached, so any subclass fields that buildId uses are
 * already set when it runs.
 */
package ru.ralvotec.abi.modules.debug.gwt.client.model;

import com.google.gwt.debugpanel.common.StatisticsEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class StatisticsModel {

    private String id;
    private String evtGroup;
    private double millis;
    private String moduleName;
    private String subSystem;
    private String type;
    private double delta;

    private Map<String, Object> extraParameters;

    public StatisticsModel(StatisticsEvent evt) {
        evtGroup = evt.getEventGroupKey();
        millis = evt.getMillis();
        moduleName = evt.getModuleName();
        subSystem = evt.getSubSystem();

        // The step type comes from the extra parameter "type" and is null when that parameter is
        // absent.
        type = (String) evt.getExtraParameter("type");

        extraParameters = new HashMap<>();

        // Copies every parameter name and its value into a new map owned by this model; an event
        // with no parameters leaves the map empty.
        Iterator<String> names = evt.getExtraParameterNames();

        if (names.hasNext()) {
            String n = names.next();

            extraParameters.put(n, evt.getExtraParameter(n));

            while (names.hasNext()) {
                n = names.next();
                extraParameters.put(n, evt.getExtraParameter(n));
            }

        }
    }

    protected abstract String buildId();

    public String getId() {
        // Because the id is cached, setters called after the first getId do not change it.
        if (id == null) {
            id = buildId();
        }

        return id;
    }

    public abstract String getName();

    public abstract String getParentId();

    public abstract String[] getPrevIds();

    public abstract String getPrevIdBy(String type);

    public abstract boolean isHidden();

    public String getEvtGroup() {
        return evtGroup;
    }

    public void setEvtGroup(String evtGroup) {
        this.evtGroup = evtGroup;
    }

    public double getMillis() {
        return millis;
    }

    public void setMillis(double millis) {
        this.millis = millis;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getDelta() {
        return delta;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    public void setDeltaFrom(StatisticsModel statisticsModel) {
        // Time since another model: this at 150 and the other at 100 gives 50, and a negative
        // result means the other came later.
        delta = millis - statisticsModel.millis;
    }

    public Map<String, Object> getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(Map<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
    }
}
