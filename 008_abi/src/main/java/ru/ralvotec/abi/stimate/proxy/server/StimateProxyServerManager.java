package ru.ralvotec.abi.stimate.proxy.server;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

import ru.ralvotec.abi.gateway.impl.http.config.HttpDispatchGatewayProperties;
import ru.ralvotec.abi.stimate.proxy.filters.QueryEncodingFilter;
import ru.ralvotec.abi.stimate.proxy.servlet.ProxyRequestHandler;
import ru.ralvotec.abi.stimate.proxy.servlet.StimateProxyServlet;
import ru.ralvotec.common.spring.boot.env.SpringBootPropertiesLoader;

public class StimateProxyServerManager {
	
	private static final Logger log = LoggerFactory.getLogger(StimateProxyServerManager.class);
	private static final String STIMATE_CLIENT_QUERY_ENCODING = "CP1251";
	
	/**
	 * Shared by start, contextRefreshed and stop; a non-null server marks a started proxy, and the
	 * synchronized start and stop change these fields.
	 */
	private static Server server;
	private static ServletHolder stimateProxyServletHolder;
	private static String proxyToHost;
	private static Integer proxyToPort;
	
	/**
	 * Does nothing; every operation of this class is static.
	 */
	public StimateProxyServerManager() throws ServletException {
	}
	
	/**
	 * Throws if a server already exists, so a second call needs a stop first.
	 */
	public synchronized static void start(ConfigurableEnvironment environment){
		if(server != null){
			throw new IllegalStateException("Stimate proxy server already started");
		}
		SpringBootPropertiesLoader propertiesLoader = new SpringBootPropertiesLoader();
		Environment env = propertiesLoader.load();
		String enabled = env.getProperty("stimate.proxy.enabled");
		if(Strings.isNullOrEmpty(enabled)){
			log.info("Property stimate.proxy.enabled not found. Stimate proxy server will not be used");
			return;
		}else if(!Boolean.valueOf(enabled)){
			log.info("Property stimate.proxy.enabled = false. Stimate proxy server will not be used");
			return;
		}
		String sPort = env.getProperty("stimate.proxy.port");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sPort), 
				"Property stimate.proxy.port not found. Cannot initialize stimate proxy server");
		// A non-numeric port throws NumberFormatException here, before any server is created.
		Integer port = Integer.valueOf(sPort);
		proxyToHost = env.getProperty("stimate.proxy.proxy-to-host");
		// Only null is rejected here; an empty host passes and is put into the proxyTo URL as is.
		Preconditions.checkNotNull(proxyToHost, 
				"Property stimate.proxy.proxy-to-host not found. Cannot initialize stimate proxy server");
		// A missing property is reported by the check below; a non-numeric value throws
		// NumberFormatException from Integer.valueOf.
		String sProxyToPort = env.getProperty("stimate.proxy.proxy-to-port");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sProxyToPort), 
				"Property stimate.proxy.proxy-to-port not found. Cannot initialize stimate proxy server");
		proxyToPort = Integer.valueOf(sProxyToPort);
		
		server = new Server();
		ServletContextHandler context = new ServletContextHandler(
		        ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// Falls back to "cp1251" when the property is absent.
		String paramEncoding =	env
				.getProperty("abi.gw.http.param-encoding", "cp1251");
		QueryEncodingFilter filter = new QueryEncodingFilter(paramEncoding, STIMATE_CLIENT_QUERY_ENCODING);
		FilterHolder holder = new FilterHolder(filter);
		// Applies to REQUEST dispatches only, so forwards and includes skip the filter.
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		ServerConnector connector = new ServerConnector(server);
		// Added next to the connector's default HTTP factory.
		connector.addConnectionFactory(new StimateHttpConnectionFactory());
		connector.setPort(port);
		server.setConnectors(new Connector[]{connector});
		stimateProxyServletHolder = 
				new ServletHolder(StimateProxyServlet.class);
		String proxyToUrl = "http://" + proxyToHost + ":" + proxyToPort;
		stimateProxyServletHolder.setInitParameter("proxyTo", proxyToUrl);
		stimateProxyServletHolder.setInitParameter("maxThreads", "100");
		context.addServlet(
				stimateProxyServletHolder,
		        "/*");
		
		server.setHandler(context);
	    try {
			server.start();
		} catch (Exception e) {
			throw new RuntimeException("Cannot start stimate proxy server", e);
		}
	    log.info("Stimate proxy server started at http://localhost:" + port
				+ ". Proxying to " + proxyToUrl);
		
	}
	
	/**
	 * Does nothing when start has not built the servlet holder, for example when the proxy is
	 * disabled. The caller's properties are copied, so only the copy gets the proxy host and port.
	 * The gateway is set before the handlers because handlers and session loading use the context
	 * that initHttpDispatchGateway creates.
	 */
	public static void contextRefreshed(HttpDispatchGatewayProperties httpDispatchGatewayProperties,
			List<ProxyRequestHandler> handlers) throws Exception{
		if(StimateProxyServerManager.stimateProxyServletHolder != null){
			HttpDispatchGatewayProperties proxyHttpDispatchGatewayProperties = new HttpDispatchGatewayProperties();
			BeanUtils.copyProperties(httpDispatchGatewayProperties, proxyHttpDispatchGatewayProperties);
			proxyHttpDispatchGatewayProperties.setHost(proxyToHost);
			proxyHttpDispatchGatewayProperties.setPort(proxyToPort);
			((StimateProxyServlet)StimateProxyServerManager.stimateProxyServletHolder.getServlet()).initHttpDispatchGateway(proxyHttpDispatchGatewayProperties);
			((StimateProxyServlet)StimateProxyServerManager.stimateProxyServletHolder.getServlet()).setHandlers(handlers);
		}
	}
	
	/**
	 * Does nothing when no server is running. If server.stop throws, the exception is wrapped and
	 * the static fields keep their values.
	 */
	public synchronized static void stop(){
		try {
			if(server != null){
				server.stop();
				server = null;
				stimateProxyServletHolder = null;
				proxyToHost = null;
				proxyToPort = null;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
