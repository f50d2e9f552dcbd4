/*
 * ODA connection that gives each BIRT connection its own Stimate gateway session, logged in as the
 * data source's user. open looks for the application's Spring context in the ODA app context; if
 * there is none, it starts a standalone context and owns it. It then creates a session and logs in
 * through the security gateway. Every gateway call, including those made by queries, goes through
 * call, which binds this connection's session to the current thread only while the call runs.
 * close logs out when a session is open, then always drops the session and closes an owned
 * context.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import java.util.Properties;
import java.util.function.Supplier;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import com.ibm.icu.util.ULocale;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;

/**
 * Соединение с Сметой: собственная сессия шлюза, открытая под пользователем источника данных.
 * Шлюзы берутся из Spring-контекста приложения (ключ "spring" контекста ODA), а вне приложения
 * (BIRT Designer) - из контекста gw-com-context.xml.
 */
public class Connection implements IConnection {
	/**
	 * Context file used only when no application Spring context is found.
	 */
	static final String STANDALONE_CONTEXT_LOCATION = "classpath:gw-com-context.xml"; //$NON-NLS-1$

	/**
	 * Context object passed in by the ODA host through setAppContext; it must be set before open
	 * for the application's Spring context to be found.
	 */
	private Object appContext;
	private ApplicationContext springContext;
	/**
	 * Set only when this connection created the context itself; close shuts it down, while a
	 * context found in the app context is left running.
	 */
	private ConfigurableApplicationContext ownContext;
	/**
	 * Non-null only after a successful login, and isOpen relies on that.
	 */
	private StimateSession session;

	@Override
	public void open(Properties connProperties) throws OdaException {
		springContext = OdaContextUtils.findSpringApplicationContext(appContext);
		if (springContext == null) {
			ownContext = new StimateOdaApplicationContext(STANDALONE_CONTEXT_LOCATION);
			springContext = ownContext;
		}
		String connection = connProperties.getProperty(StimateRuntimePluginConstants.Connection.PROP_CONNECTION);
		String user = connProperties.getProperty(StimateRuntimePluginConstants.Connection.PROP_USER);
		String workplace = connProperties.getProperty(StimateRuntimePluginConstants.Connection.PROP_WORKPLACE);
		String password = connProperties.getProperty(StimateRuntimePluginConstants.Connection.PROP_PASSWORD);

		// The session is created before login because login runs through call, which binds this
		// session to the thread.
		session = StimateSession.create();
		AuthenticationResult result;
		try {
			result = call(() -> getBean(SecurityGateway.class).login(connection, user, password, workplace, "localhost", "birt")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (RuntimeException e) {
			// Cleared before close so that close does not try to log out of a session that never
			// opened; close still releases an owned context.
			session = null;
			close();
			throw new OdaException(e);
		}
		if (result == null || !result.isAuthenticated()) {
			// сеанс не открыт: выходить из него не нужно
			session = null;
			close();
			// The message carries the gateway's error text, or the user name when there is no
			// result at all.
			throw new OdaException("Не удалось войти в Смету: " + (result != null ? result.getErrorMessage() : user)); //$NON-NLS-1$
		}
	}

	@Override
	public void setAppContext(Object context) throws OdaException {
		this.appContext = context;
	}

	@Override
	public void close() throws OdaException {
		try {
			// Logs out only when login succeeded and a context is still available to reach the
			// gateway.
			if (session != null && springContext != null) {
				call(() -> getBean(SecurityGateway.class).logout());
			}
		} catch (RuntimeException e) {
			throw new OdaException(e);
		} finally {
			session = null;
			if (ownContext != null) {
				ownContext.close();
				ownContext = null;
			}
			springContext = null;
		}
	}

	@Override
	public boolean isOpen() throws OdaException {
		return session != null;
	}

	@Override
	public IDataSetMetaData getMetaData(String dataSetType) throws OdaException {
		return new DataSetMetaData(this);
	}

	@Override
	public IQuery newQuery(String dataSetType) throws OdaException {
		// Queries need an open session for their gateway calls.
		if (!isOpen()) {
			throw new OdaException("Соединение не открыто"); //$NON-NLS-1$
		}
		// Only the document and ABL data set types are accepted.
		if (!Driver.DOCUMENT_DATA_SET.equals(dataSetType) && !Driver.ABL_DATA_SET.equals(dataSetType)) {
			throw new OdaException("Неизвестный тип набора данных: " + dataSetType); //$NON-NLS-1$
		}
		return new Query(this, dataSetType);
	}

	@Override
	public int getMaxQueries() throws OdaException {
		// Under the ODA contract, 0 means no limit on queries per connection.
		return 0;
	}

	@Override
	public void commit() throws OdaException {
	}

	@Override
	public void rollback() throws OdaException {
	}

	@Override
	public void setLocale(ULocale locale) throws OdaException {
	}

	<T> T getBean(Class<T> type) {
		// Valid only between open and close, the only time springContext is set.
		return springContext.getBean(type);
	}

	/**
	 * Выполняет вызов шлюза в сессии соединения и возвращает потоку прежнюю сессию.
	 */
	<T> T call(Supplier<T> gatewayCall) {
		// The thread's previous session is saved so that it is restored afterwards; if there was
		// none, the binding is released rather than left pointing at this connection's session.
		StimateSession previous = StimateSessionManager.getStimateSession();
		StimateSessionManager.setStimateSession(session);
		try {
			return gatewayCall.get();
		} finally {
			if (previous != null) {
				StimateSessionManager.setStimateSession(previous);
			} else {
				StimateSessionManager.release();
			}
		}
	}
}
