/*
 * Spring service that keeps one logged-in StimateSession for each user and connection config pair.
 * createSession creates a session through StimateSessionManager, logs in with the password found
 * in the connection config and stores the session. closeSession sets the stored session on
 * StimateSessionManager, logs out and drops it. Creating and closing are synchronized on this
 * instance, while getSession reads the concurrent map without a lock.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.security.SecurityGateway;

@Service
public class StimateSessionsManager {

	private static final Logger log = LoggerFactory.getLogger(StimateSessionsManager.class);

	/**
	 * Every key is built as new StimateSessionInfo(username, configName), the reverse of the
	 * public methods' parameter order.
	 */
	private final ConcurrentHashMap<StimateSessionInfo, StimateSession> sessions = new ConcurrentHashMap<>(0);

	@Autowired
	private SecurityGateway securityGateway;
	@Autowired
	private ConnectionConfigGateway configGateway;

	public StimateSession getSession(String configName, String username) {
		log.debug("Request session for config={}, user={}", configName, username);
		// Returns null when no session was created for this pair; nothing is created on demand.
		return sessions.get(new StimateSessionInfo(username, configName));
	}

	public synchronized StimateSession createSession(String configName, String username) {
		log.debug("Creating session for config={}, user={}", configName, username);
		// finally releases the session even when the lookup or the login fails. In that case the
		// exception propagates and the session is never stored.
		StimateSession session = StimateSessionManager.createAndInstall();
		try {
			ConnectionUser connectionUser = configGateway.findUserByName(configName, username);
			if (connectionUser == null)
				throw new IllegalStateException(
						String.format("Пользователь сметы [%s] не найден в файле подключений [%s]", username, configName));
			String password = connectionUser.getPassword();
			// The last three login arguments are fixed; only the config, user and password vary.
			securityGateway.login(configName, username, password, "", "localhost", "scheduler");
			// The session is stored only after a successful login, so a failed login leaves no
			// entry. A second call for the same pair replaces the earlier session in the map
			// without logging it out.
			sessions.put(new StimateSessionInfo(username, configName), session);
		} finally {
			StimateSessionManager.release();
		}
		return session;
	}

	/**
	 * The stored session is set on StimateSessionManager so that logout applies to it, and it is
	 * released in finally. If logout throws, the entry stays in the map.
	 */
	synchronized void closeSession(String configName, String username) {
		log.debug("Close session for config={}, user={}", configName, username);
		StimateSessionInfo key = new StimateSessionInfo(username, configName);
		StimateSession stimateSession = sessions.get(key);
		// A pair with no stored session is ignored.
		if (stimateSession != null) {
			StimateSessionManager.setStimateSession(stimateSession);
			try {
				securityGateway.logout();
				sessions.remove(key);
			} finally {
				StimateSessionManager.release();
			}
		}
	}

	public synchronized void closeAll() {
		log.debug("Close all sessions");
		// Removing entries during this loop is allowed because ConcurrentHashMap iterators never
		// throw ConcurrentModificationException. Calling the synchronized closeSession is fine
		// because the lock is reentrant. A logout failure ends the loop and leaves the remaining
		// sessions open.
		for (Map.Entry<StimateSessionInfo, StimateSession> entry : sessions.entrySet()) {
			StimateSessionInfo key = entry.getKey();
			closeSession(key.getConfigName(), key.getUsername());
		}
	}

}
