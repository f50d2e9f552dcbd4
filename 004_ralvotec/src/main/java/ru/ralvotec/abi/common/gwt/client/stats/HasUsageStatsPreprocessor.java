/*
 * Lets a UI source rewrite or replace an event before it is fired.
 */
package ru.ralvotec.abi.common.gwt.client.stats;

public interface HasUsageStatsPreprocessor {
    UsageStatsEvent preprocess(UsageStatsEvent evt);
}
