/*
 * Receives each event that UsageStats fires, in registration order.
 */
package ru.ralvotec.abi.common.gwt.client.stats;

public interface UsageStatsListener {
    void onUsageStatsEvent(UsageStatsEvent evt);
}
