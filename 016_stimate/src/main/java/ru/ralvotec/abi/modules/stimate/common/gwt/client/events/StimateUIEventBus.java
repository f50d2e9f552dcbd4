/*
 * Provides one application-wide SimpleEventBus; the holder class defers creating it until the
 * first getInstance call, and the private constructor blocks other instances.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.SimpleEventBus;

public class StimateUIEventBus extends SimpleEventBus {
    private static class SingletonHolder {
        private static final StimateUIEventBus INSTANCE = new StimateUIEventBus();
    }

    public static StimateUIEventBus getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private StimateUIEventBus() {
        // private
    }
}
