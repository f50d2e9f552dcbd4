/*
 * Factory for dispatch clients, plus a per-thread slot that holds the current client. The create
 * variants differ in which sessions the client gets. Two use the StimateSession from
 * StimateSessionManager, either opening a new dispatch session on the gateway or rebuilding one
 * from a known id. The third builds a brand-new StimateSession. A client placed in the slot stays
 * there for the thread's life until remove() or reinstall() clears it.
 */
package ru.ralvotec.abi.gateway.impl.com;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;

public class DispatchGatewayClientManager {

	private static final Logger log = LoggerFactory.getLogger(DispatchGatewayClientManager.class);
	private static final ThreadLocal<DispatchGatewayClient> threadLocal = new ThreadLocal<>();

	public static DispatchGatewayClient create(DispatchGateway dispatchGateway) {
		Preconditions.checkNotNull(dispatchGateway);
		log.trace("Request for new client: gateway={}", dispatchGateway);
		return new DispatchGatewayClientImpl(StimateSessionManager.getStimateSession(), dispatchGateway);
	}

	/**
	 * Rebuilds the dispatch session from the given id instead of asking the gateway to begin one,
	 * so the gateway is not called here.
	 */
	public static DispatchGatewayClient create(DispatchGateway dispatchGateway, String dispatchGatewaySessionId) {
		Preconditions.checkNotNull(dispatchGateway);
		log.trace("Request for new client: gateway={}", dispatchGateway);
		return new DispatchGatewayClientImpl(StimateSessionManager.getStimateSession(),
				DispatchSession.create(dispatchGatewaySessionId), dispatchGateway);
	}

	/**
	 * Создание нового клиента с новой сессией, без установки в контекст текущего потока
	 */
	public static DispatchGatewayClient createNew(DispatchGateway dispatchGateway) {
		Preconditions.checkNotNull(dispatchGateway);
		log.trace("Request for new client: gateway={}", dispatchGateway);
		StimateSession stimateSession = StimateSession.create();
		// Не надо устанавливать новый StimateSession в текущий поток
		return new DispatchGatewayClientImpl(stimateSession, dispatchGateway);
	}

	/**
	 * Создание нового клиента с одновременной его установкой в контекст текущего потока
	 */
	public static DispatchGatewayClient createNewAndInstall(DispatchGateway dispatchGateway) {
		DispatchGatewayClient client = createNew(dispatchGateway);
		// install() overwrites the slot without closing a client already there.
		install(client);
		return client;
	}

	public static void install(DispatchGatewayClient client) {
		Preconditions.checkNotNull(client);
		threadLocal.set(client);
	}

	public static void reinstall(DispatchGatewayClient client) {
		Preconditions.checkNotNull(client);
		// The previous client is closed, ending its dispatch session, and then removed. If close()
		// throws, the old client stays in the slot and the new one is not installed.
		if (isInstalled()) {
			get().close();
			remove();
		}
		install(client);
	}

	public static DispatchGatewayClient get() {
		// Throws rather than returning null; isInstalled() lets callers check first.
		if (!isInstalled())
			throw new IllegalStateException("DispatchGatewayClient не был установлен в контекст текущего потока");
		return threadLocal.get();
	}

	public static void remove() {
		threadLocal.remove();
	}

	public static boolean isInstalled() {
		return threadLocal.get() != null;
	}

}
