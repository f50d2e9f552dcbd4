/*
 * Management interface whose name ends in MXBean, so JMX exposes each getter as a read-only
 * attribute of DispatchGatewayStatistics.
 */
package ru.ralvotec.abi.gateway.impl.com.jmx;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;

public interface DispatchGatewayStatisticsMXBean {
    long getComObjectCreateCount();

    long getComObjectFreeCount();

    long getComObjectActiveCount();

    long getStimateSessionActiveCount();

    long getDispatchSessionActiveCount();

    StimateSession[] getStimateSessionList();

    DispatchSession[] getDispatchSessionList();
}
