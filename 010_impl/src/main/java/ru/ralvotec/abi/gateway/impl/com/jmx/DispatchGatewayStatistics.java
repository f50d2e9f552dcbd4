/*
 * Publishes gateway usage statistics over JMX. As a Spring service it registers itself in the
 * platform MBean server under one fixed name after construction, and unregisters before
 * destruction. Each getter reads the static counters and session lists kept by
 * DispatchGatewayStatisticsWrapper, so figures from every wrapper instance appear in this single
 * MBean.
 */
package ru.ralvotec.abi.gateway.impl.com.jmx;

import java.lang.management.ManagementFactory;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;

@Service
public class DispatchGatewayStatistics implements DispatchGatewayStatisticsMXBean {
    private static final String MBEAN_NAME = "ru.ralvotec.abi.gateway.impl.com:type=DispatchGateway";

    /**
     * Set only when this instance did the registration, so an instance that found the name already
     * taken never removes the other instance's MBean on shutdown.
     */
    private boolean registered;

    @PostConstruct
    protected void registerMBean() throws JMException {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName(MBEAN_NAME);
        // Skipping a name that is already registered avoids the InstanceAlreadyExistsException
        // that registerMBean would throw, for example when a second bean instance starts.
        if (!mbs.isRegistered(name)) {
            mbs.registerMBean(this, name);
            registered = true;
        }
    }

    @PreDestroy
    protected void unregisterMBean() throws JMException {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName(MBEAN_NAME);
        // Only the instance that registered the name unregisters it, and skips the unregister
        // when the name is already gone, so shutdown does not throw.
        if (registered && mbs.isRegistered(name)) {
            mbs.unregisterMBean(name);
            registered = false;
        }
    }

    @Override
    public long getComObjectCreateCount() {
        return DispatchGatewayStatisticsWrapper.comObjectCreateCount.get();
    }

    @Override
    public long getComObjectFreeCount() {
        return DispatchGatewayStatisticsWrapper.comObjectFreeCount.get();
    }

    @Override
    public long getComObjectActiveCount() {
        // Computed, not stored: with 10 objects created and 7 freed this reports 3.
        return getComObjectCreateCount() - getComObjectFreeCount();
    }

    @Override
    public long getStimateSessionActiveCount() {
        return DispatchGatewayStatisticsWrapper.stimateSessions.size();
    }

    @Override
    public long getDispatchSessionActiveCount() {
        return DispatchGatewayStatisticsWrapper.dispatchSessions.size();
    }

    @Override
    public StimateSession[] getStimateSessionList() {
        // toArray on a synchronized list runs under the list's lock, so the caller gets a snapshot
        // that later adds and removes don't change.
        return DispatchGatewayStatisticsWrapper.stimateSessions.toArray(new StimateSession[0]);
    }

    @Override
    public DispatchSession[] getDispatchSessionList() {
        return DispatchGatewayStatisticsWrapper.dispatchSessions.toArray(new DispatchSession[0]);
    }
}
