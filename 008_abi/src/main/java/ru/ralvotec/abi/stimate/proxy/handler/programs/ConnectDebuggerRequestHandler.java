/*
 * Proxy handler for the "/programs~ConnectDebugger" request. It stores the ABL debugger port,
 * passed in the "wparam" parameter, in the session info, where other code can read it, for example
 * to reach the debugger. It does not act on the server's response.
 */
package ru.ralvotec.abi.stimate.proxy.handler.programs;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.stimate.proxy.handler.annotation.StimateProxyRequestHandler;
import ru.ralvotec.abi.stimate.proxy.servlet.ProxyRequestHandler;
import ru.ralvotec.abi.stimate.proxy.servlet.StimateProxyServlet;

@StimateProxyRequestHandler
public class ConnectDebuggerRequestHandler implements ProxyRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(ConnectDebuggerRequestHandler.class);

    @Override
    public boolean accept(StimateProxyServlet.StimateProxyServletContext stimateProxyServletContext, StimateProxyServlet.StimateSessionFullInfo stimateSessionInfo, HttpServletRequest clientRequest) {
        // The path must match exactly: a trailing slash or different case is not accepted.
        return clientRequest.getPathInfo().equals("/programs~ConnectDebugger");
    }

    @Override
    public boolean handleStimateRequest(StimateProxyServlet.StimateProxyServletContext stimateProxyServletContext, StimateProxyServlet.StimateSessionFullInfo stimateSessionInfo, HttpServletRequest clientRequest, HttpServletResponse proxyResponse) {
        try {
            // A "wparam" of "9000" stores port 9000. A missing or non-numeric value throws
            // NumberFormatException, which is logged as a warning, and the stored port is left as
            // it was.
            stimateSessionInfo.setAblDebugPort(Integer.valueOf(clientRequest.getParameter("wparam")));
        } catch (NumberFormatException e) {
            log.warn("Не удалось получить порт отладчика", e);
        }

        // Returns false whether or not the port was parsed.
        return false;
    }

    @Override
    public void onStimateResponseSuccess(StimateProxyServlet.StimateProxyServletContext stimateProxyServletContext, StimateProxyServlet.StimateSessionFullInfo stimateSessionInfo, HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse) {
        // nothing to do here
    }
}
