/*
 * Native JsInterop view of a plain JavaScript Object carrying a usage event: its subsystem, event
 * group, type and time in milliseconds. Because the type is native, new creates an ordinary JS
 * object and the fields become its properties. All methods are JsOverlay, compiled inline rather
 * than placed on a prototype. For this reason the instance accessors are final.
 */
package ru.ralvotec.abi.common.gwt.client.stats;

import com.google.gwt.core.client.JsDate;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public class UsageStatsEvent {

    private String subSystem;
    private String evtGroup;
    private String type;
    private double millis;

    /**
     * Static overlay factory, the way instances are built; it sets every field at creation.
     */
    public static
    @JsOverlay
    UsageStatsEvent create(String subSystem, String evtGroup, String type) {
        UsageStatsEvent result = new UsageStatsEvent();
        result.subSystem = subSystem;
        result.evtGroup = evtGroup;
        result.type = type;
        // JsDate.now gives milliseconds since the epoch as a double.
        result.millis = JsDate.now();
        return result;
    }

    public final @JsOverlay
    String getEvtGroup() {
        return evtGroup;
    }

    public final @JsOverlay
    void setEvtGroup(String evtGroup) {
        this.evtGroup = evtGroup;
    }

    public final @JsOverlay
    double getMillis() {
        return millis;
    }

    public final @JsOverlay
    void setMillis(double millis) {
        this.millis = millis;
    }

    public final @JsOverlay
    String getSubSystem() {
        return subSystem;
    }

    public final @JsOverlay
    void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public final @JsOverlay
    String getType() {
        return type;
    }

    public final @JsOverlay
    void setType(String type) {
        this.type = type;
    }

}
