/*
 * Process-wide singleton that passes usage statistics events to registered listeners in the order
 * they were added. fireForUiSource creates a "ui" event and lets a source that implements
 * HasUsageStatsPreprocessor adjust it first.
 */
package ru.ralvotec.abi.common.gwt.client.stats;

import java.util.ArrayList;
import java.util.List;

public class UsageStats {
    private static final UsageStats instance = new UsageStats();

    public static UsageStats get() {
        return instance;
    }

    /**
     * The ArrayList keeps duplicates, and removeListener removes only the first matching entry.
     */
    private List<UsageStatsListener> listeners = new ArrayList<UsageStatsListener>();
    public void addListener(UsageStatsListener l) {
        listeners.add(l);
    }
    public void removeListener(UsageStatsListener l) {
        listeners.remove(l);
    }

    public void fireEvent(UsageStatsEvent evt) {
        for (UsageStatsListener l : listeners) {
            l.onUsageStatsEvent(evt);
        }
    }

    public void fireForUiSource(Object source, String evtGroup, String type) {
        UsageStatsEvent evt = UsageStatsEvent.create("ui", evtGroup, type);
        if (source instanceof HasUsageStatsPreprocessor){
            HasUsageStatsPreprocessor processor = (HasUsageStatsPreprocessor) source;
            // The returned event replaces the original, so listeners receive whatever preprocess
            // returns.
            evt = processor.preprocess(evt);
        }
        fireEvent(evt);
    }
}
