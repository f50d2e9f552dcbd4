/*
 * Client that binds a StimateSession and a DispatchSession to a DispatchGateway and forwards calls
 * to it. Session start, requests and close all run through doWithMetrics. That method times each
 * step under a thread-local metric named after the step. It also copies any timings the gateway
 * stored in the dispatch session into the thread's metrics. The two-argument constructor asks the
 * gateway for a new dispatch session first, while the three-argument one uses the session it is
 * given.
 */
package ru.ralvotec.abi.gateway.impl.com;

import com.google.common.base.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.util.GatewayLogger;
import ru.ralvotec.common.metrics.IntervalMetric;
import ru.ralvotec.common.metrics.Metric;
import ru.ralvotec.common.metrics.ThreadLocalMetrics;

/**
 * Клиентская реализация
 *
 */
public class DispatchGatewayClientImpl implements DispatchGatewayClient {

	private static final Logger log = LoggerFactory.getLogger(DispatchGatewayClientImpl.class);

	/**
	 * Set once in the constructor and shared by every call made on this client.
	 */
	private DispatchGateway dispatchGateway;
	private DispatchSession dispatchSession;
	private StimateSession stimateSession;

	public DispatchGatewayClientImpl(StimateSession stimateSession, DispatchSession dispatchSession,
			DispatchGateway dispatchGateway) {
		this.dispatchGateway = dispatchGateway;
		this.dispatchSession = dispatchSession;
		this.stimateSession = stimateSession;
		log.trace("Create new instance of DispatchGatewayClient: stimateSession={}, dispatchSession={}, dispatchGateway={}",
				stimateSession, dispatchSession, dispatchGateway);
	}

	public DispatchGatewayClientImpl(StimateSession stimateSession, DispatchGateway dispatchGateway) {
		// beginSession runs before this(), so the gateway creates the dispatch session before the
		// instance exists. An exception from it propagates out of the constructor and no client is
		// built.
		this(stimateSession, beginSession(stimateSession, dispatchGateway), dispatchGateway);
	}

	private static DispatchSession beginSession(final StimateSession stimateSession,
			final DispatchGateway dispatchGateway) {
		// The result is itself a DispatchSession, so doWithMetrics reads the gateway's metrics
		// straight from it under the route name begin.
		return doWithMetrics(new Function<Void, DispatchSession>() {
			@Override
			public DispatchSession apply(Void input) {
				return dispatchGateway.beginSession(stimateSession);
			}
		}, "begin", null);
	}

	/**
	 * Выполнение {@link Function} с учетом метрик
	 */
	@SuppressWarnings("unchecked")
	private static <T> T doWithMetrics(Function<Void, T> invokable, String routeName, DispatchSession dispatchSession) {
		// The returned metric can be null, which is why finally checks it before stopping. Route
		// invoke, for example, yields the key gwc-invoke.
		IntervalMetric metric = ThreadLocalMetrics.putIfAvailable("gwc-" + routeName, new IntervalMetric());
		try {
			// The Void input is ignored by every function passed here, so null is supplied.
			T result = invokable.apply(null);
			// The session to read metrics from comes from the result: directly when the result is
			// a DispatchSession, or from a DispatchGatewayResponse's context. Any other result,
			// including null, skips the copy.
			DispatchSession ds = null;
			if (result instanceof DispatchSession)
				ds = (DispatchSession) result;
			else if (result instanceof DispatchGatewayResponse)
				ds = ((DispatchGatewayResponse<T>) result).getContext().getDispatchSession();
			if (ds != null) {
				// Entries stored in the session as metric-com-<route> and metric-gw-<route> are
				// republished as com-<route> and gw-<route>. Absent entries are skipped.
				Metric comMetric = ds.<Metric> get("metric-com-" + routeName);
				if (comMetric != null)
					ThreadLocalMetrics.put("com-" + routeName, comMetric);
				Metric gwMetric = ds.<Metric> get("metric-gw-" + routeName);
				if (gwMetric != null)
					ThreadLocalMetrics.put("gw-" + routeName, gwMetric);
			}
			return result;
		} finally {
			if (metric != null)
				metric.stop();
		}
	}

	@Override
	public void close() {
		log.trace("Close DispatchGatewayClient: stimateSession={}, dispatchSession={}, dispatchGateway={}", stimateSession,
				dispatchSession, dispatchGateway);
		// Ending the session is timed under gwc-close. The function returns null, so no gateway
		// metrics are copied for it.
		doWithMetrics(new Function<Void, Void>() {
			public Void apply(Void value) {
				dispatchGateway.endSession(stimateSession, dispatchSession);
				return null;
			}
		}, "close", dispatchSession);
	}

	@Override
	public <R> R invoke(final String route, final Object... params) {
		GatewayLogger.logRequest("Invoke DispatchGatewayClient", log, stimateSession, dispatchSession, dispatchGateway, route,
				params);
		// The response is a DispatchGatewayResponse, so metrics are read from the dispatch session
		// in its context.
		DispatchGatewayResponse<R> response = doWithMetrics(new Function<Void, DispatchGatewayResponse<R>>() {
			public DispatchGatewayResponse<R> apply(Void value) {
				// A fresh context pairing this client's two sessions is built for every request.
				DispatchGatewayInvokationContext context = new DispatchGatewayInvokationContext(dispatchSession, stimateSession);
				return dispatchGateway.invoke(new DispatchGatewayRequest(context, route, params));
			}
		}, "invoke", dispatchSession);

		log.debug("Response: {}, dispatchSession={}", response, dispatchSession);
		// A null response yields null. Otherwise R is inferred from the caller's assignment, so a
		// type mismatch surfaces at the caller.
		return response != null ? response.getResult() : null;
	}

	@Override
	public void releaseSession() {
		log.trace("Release StimateSession: stimateSession={}", stimateSession);
		// Not wrapped in metrics and does not end the dispatch session; close() does that
		// separately.
		dispatchGateway.releaseSession(stimateSession);
	}

	@Override
	public StimateSession getStimateSession() {
		return stimateSession;
	}

	@Override
	public DispatchSession getDispatchSession() {
		return dispatchSession;
	}

}
