/*
 * Chooses the model class for a StatisticsEvent by subsystem: startup gives StartupEvent, rpc
 * gives StimateMetricEvent when the type is "metrics" and RpcEvent otherwise, and any other
 * subsystem gives null.
 */
package ru.ralvotec.abi.modules.debug.gwt.client.model;

import com.google.gwt.debugpanel.common.StatisticsEvent;

public class StatisticsModelFactory {

    /**
     * The cast is unchecked, so a mismatched T fails at the caller's assignment.
     */
    public static <T extends StatisticsModel> T create(StatisticsEvent evt) {

        if (StatisticsEventConstants.SUBSYSTEM_STARTUP.equals(evt.getSubSystem())) {
            return (T) new StartupEvent(evt);
        } else if (StatisticsEventConstants.SUBSYSTEM_RPC.equals(evt.getSubSystem())) {
            if (StatisticsEventConstants.TYPE_METRICS.equals(evt.getExtraParameter("type"))) {
                return (T) new StimateMetricEvent(evt);
            } else {
                return (T) new RpcEvent(evt);
            }
        }

        return null;
    }

}
