/*
 * Extends a transparent proxy servlet so that pluggable handlers can answer requests locally or
 * act on forwarded responses. initHttpDispatchGateway builds a dispatch gateway plus
 * connection-config, security and programs gateways, stores them in a shared context and sets the
 * proxy client's timeouts. Handlers should be set only after that, because both handler dispatch
 * and session loading use the context. For each request, sendProxyRequest lets the handlers try it
 * first and forwards it only when none handled it; onProxyResponseSuccess passes the server
 * response to the accepting handlers. Session details are keyed by the request's lic GUID, and a
 * cache loads them through the gateways and drops them after an hour idle.
 */
package ru.ralvotec.abi.stimate.proxy.servlet;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.log.Logger;
import org.springframework.beans.BeanUtils;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.connection.ComConnectionConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.programs.ComProgramsGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.impl.http.HttpDispatchGateway;
import ru.ralvotec.abi.gateway.impl.http.config.HttpDispatchGatewayProperties;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.stimate.proxy.util.RequestUtils;

@SuppressWarnings("serial")
public class StimateProxyServlet extends TransparentProxyServlet {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the configuration GUID and the user id and password taken from the connection config;
	 * ablDebugPort starts at 50000 unless it is set.
	 */
	public static class StimateSessionFullInfo extends StimateSessionInfo {
		private static final long serialVersionUID = 1L;
		
		private static final int DEFAULT_ABL_DEBUG_PORT = 50000;
		
		private String configId;
		private int userId;
		private String userPassword;
		private Integer ablDebugPort = DEFAULT_ABL_DEBUG_PORT;
		
		public String getConfigId() {
			return configId;
		}
		
		public void setConfigId(String configId) {
			this.configId = configId;
		}
		
		public int getUserId() {
			return userId;
		}
		
		public void setUserId(int userId) {
			this.userId = userId;
		}
		
		public String getUserPassword() {
			return userPassword;
		}
		
		public void setUserPassword(String userPassword) {
			this.userPassword = userPassword;
		}

		public Integer getAblDebugPort() {
			return ablDebugPort;
		}

		public void setAblDebugPort(Integer ablDebugPort) {
			this.ablDebugPort = ablDebugPort;
		}
	}

	/**
	 * Holds the gateways keyed by the interface class that callers ask for, plus the dispatch
	 * gateway used to make new clients.
	 */
	public static class StimateProxyServletContext {
		private final Map<Class<?>, BaseComGatewayImpl> gateways;
		private final DispatchGateway dispatchGateway;

		public StimateProxyServletContext(DispatchGateway dispatchGateway,
				Map<Class<?>, BaseComGatewayImpl> gateways) {
			this.dispatchGateway = dispatchGateway;
			this.gateways = gateways;
		}

		/**
		 * Unchecked cast of a map lookup; a class that was never registered gives null.
		 */
		@SuppressWarnings("unchecked")
		public <T> T getGateway(Class<T> gatewayClass) {
			BaseComGatewayImpl gateway = gateways.get(gatewayClass);
			return (T) gateway;
		}

		/**
		 * Installs the new client on every gateway in the map, so all of them share it until the
		 * next call replaces it.
		 */
		public DispatchGatewayClient createNewAndInstallDispatchGatewayClient() {
			DispatchGatewayClient client = DispatchGatewayClientManager
					.create(dispatchGateway);
			for (BaseComGatewayImpl gateway : gateways.values()) {
				gateway.setClient(client);
			}
			return client;
		}

	}
	
	/**
	 * Measured in seconds, matching TimeUnit.SECONDS in the cache below.
	 */
	private static final long STIMATE_SESSION_IDLE_TIME = 3600; // 1 hour
	
	/**
	 * Loads on first access per lic GUID. An empty configuration name throws, and Guava caches
	 * nothing for a failed load, so the next request tries again. When the user is found by name,
	 * the id, password and display name are copied in; otherwise the user id stays 0 and the name
	 * is the one from the session info.
	 */
	private final LoadingCache<String, StimateSessionFullInfo> stimateSessionInfoCache = 
			CacheBuilder.newBuilder()
			.expireAfterAccess(STIMATE_SESSION_IDLE_TIME, TimeUnit.SECONDS)
			.build(new CacheLoader<String, StimateSessionFullInfo>() {

				@Override
				public StimateSessionFullInfo load(String licGuid)
						throws Exception {
					Preconditions.checkNotNull(stimateProxyServletContext);
					StimateSessionInfo info = 
							stimateProxyServletContext.getGateway(SecurityGateway.class).getStimateSessionInfo(licGuid);

					ConnectionConfigGateway connectionGateway = stimateProxyServletContext.getGateway(ConnectionConfigGateway.class);
					String configName = info.getConfigName();
					if(Strings.isNullOrEmpty(configName)) {
						throw new Exception("Вход еще не выполнен");
					}
					ConnectionSysParams connectionParams = connectionGateway.getConnectionSysParams(configName);
					StimateSessionFullInfo stimateSessionFullInfo = new StimateSessionFullInfo();
					BeanUtils.copyProperties(info, stimateSessionFullInfo);
					stimateSessionFullInfo.setConfigId(connectionParams.getGuid());
					ConnectionUser connectionUser = connectionGateway.findUserByName(configName, info.getUserName());
					if(connectionUser != null) {
						stimateSessionFullInfo.setUserId(connectionUser.getId());
						stimateSessionFullInfo.setUserName(connectionUser.getRussName());
						stimateSessionFullInfo.setUserPassword(connectionUser.getPassword());
					}
					return stimateSessionFullInfo;
				}
				
			});
	
	/**
	 * Empty until setHandlers runs, so every request is forwarded unchanged.
	 */
	private List<ProxyRequestHandler> handlers = Collections.emptyList();
	private StimateProxyServletContext stimateProxyServletContext;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void setHandlers(List<ProxyRequestHandler> handlers) {
		this.handlers = handlers;
	}

	/**
	 * A handled request got no upstream call, so the response is finished here by completing its
	 * async context. Any exception becomes a 500 carrying the exception message, and the finally
	 * block completes the async context even when sendError itself fails.
	 */
	@Override
	protected void sendProxyRequest(HttpServletRequest clientRequest,
			HttpServletResponse proxyResponse, Request proxyRequest) {
		try{
			boolean requestHandled = handleStimateMethodRequest(clientRequest, proxyResponse);
			if(requestHandled){
				AsyncContext asyncContext = clientRequest.getAsyncContext();
				asyncContext.complete();
			}else{
				super.sendProxyRequest(clientRequest, proxyResponse, proxyRequest);
			}
		}catch(Exception e){
			_log.warn(e);
			try {
				proxyResponse.sendError(HttpStatus.INTERNAL_SERVER_ERROR_500, e.getMessage());
			} catch (IOException e1) {
				_log.debug(e1);
				throw new RuntimeException(e1);
			} finally {
				clientRequest.getAsyncContext().complete();
			}
		}
	}
	
	@Override
	protected void onServerResponseHeaders(HttpServletRequest clientRequest,
			HttpServletResponse proxyResponse, Response serverResponse) {
		// Runs first so the server's headers are copied before the marker header is added.
		super.onServerResponseHeaders(clientRequest, proxyResponse,
				serverResponse);
		if(!RequestUtils.isWebStimateRequest(clientRequest)){
			// so that client will know that he communicates with stimate through proxy server 
			proxyResponse.addIntHeader("Proxy-Enabled", 1);
		}
	}
	
	private void releaseSession(){
		StimateSessionManager.release();
	}
	
	/**
	 * Does nothing for a null GUID or when the current session already has this id; otherwise it
	 * installs a new session with that id.
	 */
	private void joinSession(String licGuid){
		if(licGuid == null) {
			return;
		}
		if(StimateSessionManager.getStimateSession() != null && StimateSessionManager.getStimateSession().getId() != null && StimateSessionManager.getStimateSession().getId().equals(licGuid)){
			return;
		}
		StimateSession stimateSession = StimateSession.create();
		stimateSession.setId(licGuid);
		StimateSessionManager.setStimateSession(stimateSession);
	}
	
	/**
	 * Every accepting handler runs, not just the first. Session info is looked up again for each
	 * handler, and after the first load it comes from the cache. The base method always runs in
	 * the finally block, even when a handler throws.
	 */
	@Override
	protected void onProxyResponseSuccess(HttpServletRequest clientRequest,
			HttpServletResponse proxyResponse, Response serverResponse) {
		String licGuid = RequestUtils.getLicGuid(clientRequest);
		try{
			for(ProxyRequestHandler handler : this.handlers){
				StimateSessionFullInfo stimateSessionInfo = getStimateSessionInfo(clientRequest);
				if(handler.accept(stimateProxyServletContext, stimateSessionInfo, clientRequest)){
					// Each accepting handler runs inside a joined session and releases it afterward,
					// even when it throws.
					joinSession(licGuid);
					try{
						handler.onStimateResponseSuccess(stimateProxyServletContext, stimateSessionInfo, clientRequest, proxyResponse, serverResponse);
					}finally{
						releaseSession();
					}
				}
			}
		}finally{
			super.onProxyResponseSuccess(clientRequest, proxyResponse, serverResponse);
		}
	}
	
	@Override
	protected void onProxyResponseFailure(HttpServletRequest clientRequest,
			HttpServletResponse proxyResponse, Response serverResponse,
			Throwable failure) {
		super.onProxyResponseFailure(clientRequest, proxyResponse, serverResponse, failure);
	}
	
	/**
	 * Returns null when the request has no lic GUID or when loading fails, so handlers must accept
	 * null session info.
	 */
	private StimateSessionFullInfo getStimateSessionInfo(HttpServletRequest clientRequest) {
		String licGuid = RequestUtils.getLicGuid(clientRequest);
		if(!Strings.isNullOrEmpty(licGuid)){
			try {
				return stimateSessionInfoCache.get(licGuid);
			} catch (ExecutionException | UncheckedExecutionException e) {
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Only the first accepting handler runs, and its result is returned. It gets a fresh dispatch
	 * client that is installed on every gateway; that client is closed and released, and then the
	 * session is released, whatever happens. Exceptions are rethrown to sendProxyRequest, which
	 * answers with a 500. Returns false when no handler accepts.
	 */
	private boolean handleStimateMethodRequest(HttpServletRequest clientRequest, HttpServletResponse proxyResponse) {
		String licGuid = RequestUtils.getLicGuid(clientRequest);
		for(ProxyRequestHandler handler : this.handlers){
			StimateSessionFullInfo stimateSessionInfo = getStimateSessionInfo(clientRequest);
			if(handler.accept(stimateProxyServletContext, stimateSessionInfo, clientRequest)){
				_log.debug("Request is accepted by {}", handler.getClass().getSimpleName());
				joinSession(licGuid);
				DispatchGatewayClient dispatchGatewayClient = stimateProxyServletContext.createNewAndInstallDispatchGatewayClient();
				boolean result = false;
				try{
					_log.debug("{}: start handling request", handler.getClass().getSimpleName());
					result = handler.handleStimateRequest(stimateProxyServletContext, stimateSessionInfo, clientRequest, proxyResponse);
				}catch(Exception e){
					_log.debug("Error when handling request", e);
					throw e;
				}finally{
					dispatchGatewayClient.close();
					dispatchGatewayClient.releaseSession();
					releaseSession();
				}
				_log.debug("{}: finish handling request", handler.getClass().getSimpleName());
				return result;
			}
		}
		return false;
	}

	/**
	 * The three gateways start out sharing one client, and the map keys match the interfaces that
	 * getGateway looks up. A failed afterPropertiesSet is wrapped in RuntimeException before the
	 * context is replaced.
	 */
	public void initHttpDispatchGateway(HttpDispatchGatewayProperties properties){
		Map<Class<?>, BaseComGatewayImpl> gateways = new HashMap<Class<?>, BaseComGatewayImpl>();
		HttpDispatchGateway gateway = new HttpDispatchGateway();
		gateway.setProperties(properties);
		try {
			gateway.afterPropertiesSet();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		DispatchGatewayClient dispatchGatewayClient = DispatchGatewayClientManager.createNew(gateway);
		
		ComConnectionConfigGateway configGateway = new ComConnectionConfigGateway();
		configGateway.setDispatchGateway(gateway);
		configGateway.setClient(dispatchGatewayClient);
		
		ComSecurityGateway securityGateway = new ComSecurityGateway();
		securityGateway.setDispatchGateway(gateway);
		securityGateway.setClient(dispatchGatewayClient);
		
		ComProgramsGateway programsGateway = new ComProgramsGateway();
		programsGateway.setDispatchGateway(gateway);
		programsGateway.setClient(dispatchGatewayClient);
		
		gateways.put(ConnectionConfigGateway.class, configGateway);
		gateways.put(SecurityGateway.class, securityGateway);
		gateways.put(ProgramsGateway.class, programsGateway);
		stimateProxyServletContext = new StimateProxyServletContext(gateway, gateways);
		// The settings are multiplied by 1000 for Jetty's millisecond timeouts, so 30 becomes
		// 30000 ms. The response timeout is used both as the client's idle timeout and as the
		// proxy timeout.
		getHttpClient().setConnectTimeout(properties.getConnectionTimeout() * 1000);
		getHttpClient().setIdleTimeout(properties.getResponseTimeout() * 1000);
		getHttpClient().setMaxConnectionsPerDestination(properties.getMaxConnections());
		setTimeout(properties.getResponseTimeout() * 1000);
	}
	
	@Override
	protected Logger createLogger() {
		return new StimateProxyLogger(super.createLogger());
	}
}
