/*
 * Defines the hook through which code can act on requests passing through StimateProxyServlet. For
 * each request the servlet calls accept on the handlers in list order. The first handler that
 * accepts gets handleStimateRequest, and a true result means the servlet answers the request
 * itself. After a successful forwarded response, each handler that accepts gets
 * onStimateResponseSuccess. The session info passed in may be null.
 */
package ru.ralvotec.abi.stimate.proxy.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Response;

import ru.ralvotec.abi.stimate.proxy.servlet.StimateProxyServlet.StimateProxyServletContext;
import ru.ralvotec.abi.stimate.proxy.servlet.StimateProxyServlet.StimateSessionFullInfo;

public interface ProxyRequestHandler {

	boolean accept(StimateProxyServletContext proxyContext, StimateSessionFullInfo stimateSessionInfo, HttpServletRequest clientRequest);

	boolean handleStimateRequest(StimateProxyServletContext proxyContext, StimateSessionFullInfo stimateSessionInfo,
			final HttpServletRequest clientRequest, HttpServletResponse proxyResponse);

	void onStimateResponseSuccess(StimateProxyServletContext proxyContext, StimateSessionFullInfo stimateSessionInfo,
			HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse);
}
