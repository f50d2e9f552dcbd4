/*
 * Decorates a DispatchGateway: each call goes to the wrapped gateway first, then session starts
 * and ends are recorded in static, process-wide lists that DispatchGatewayStatistics reads.
 * Because the bookkeeping runs after the delegate call, a call that throws leaves the lists
 * unchanged.
 */
package ru.ralvotec.abi.gateway.impl.com.jmx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchException;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayRequest;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayResponse;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;

public class DispatchGatewayStatisticsWrapper implements DispatchGateway {
    /**
     * Static, so all wrappers share them, and package-private, so the statistics MBean in this
     * package can read them; atomic, so concurrent updates are not lost.
     */
    static AtomicLong comObjectCreateCount = new AtomicLong();
    static AtomicLong comObjectFreeCount = new AtomicLong();
    static List<StimateSession> stimateSessions = Collections.synchronizedList(new ArrayList<>());
    static List<DispatchSession> dispatchSessions = Collections.synchronizedList(new ArrayList<>());
    private final DispatchGateway dispatchGateway;

    public DispatchGatewayStatisticsWrapper(DispatchGateway dispatchGateway) {
        this.dispatchGateway = dispatchGateway;

    }

    @Override
    public <T> DispatchGatewayResponse<T> invoke(DispatchGatewayRequest request) throws DispatchException {
        return dispatchGateway.invoke(request);
    }

    @Override
    public DispatchSession beginSession(StimateSession stimateSession) throws DispatchException {
        final DispatchSession result = dispatchGateway.beginSession(stimateSession);
        // Check-then-add runs under the list's own lock, so a stimate session is listed only once.
        synchronized (stimateSessions) {
            if (!stimateSessions.contains(stimateSession))
                stimateSessions.add(stimateSession);
        }
        // A null session from the delegate is not listed, though its stimate session was already
        // added above.
        if (result != null)
            dispatchSessions.add(result);
        return result;
    }

    @Override
    public void endSession(StimateSession stimateSession, DispatchSession session) throws DispatchException {
        dispatchGateway.endSession(stimateSession, session);
        // remove uses equals and drops only the first match; a session that isn't listed is
        // ignored.
        dispatchSessions.remove(session);
    }

    @Override
    public void releaseSession(StimateSession stimateSession) throws DispatchException {
        dispatchGateway.releaseSession(stimateSession);
        stimateSessions.remove(stimateSession);
    }
}
