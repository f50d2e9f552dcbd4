/*
 * Keeps the servlet request, response and context of the call running on the current thread in
 * ThreadLocals, so service code can read them without extra parameters. Code in this package sets
 * them before a call and clears them afterward. On a thread where nothing was set, every getter
 * returns null.
 */
package ru.ralvotec.abi.common.gwt.server.spring;

import com.google.gwt.user.server.rpc.RPCServletUtils;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Запрос, ответ и контекст сервлета текущего вызова GWT-RPC, доступные сервисам через поток вызова.
 */
public final class RemoteServiceUtil {

	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

	private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

	private static final ThreadLocal<ServletContext> context = new ThreadLocal<>();

	private RemoteServiceUtil() {
	}

	/**
	 * Package-private, so only code in this package can bind a call to the thread.
	 */
	static void setThreadLocals(HttpServletRequest req, HttpServletResponse resp, ServletContext ctx) {
		request.set(req);
		response.set(resp);
		context.set(ctx);
	}

	/**
	 * remove drops the entries entirely, so a pooled thread does not keep an earlier request.
	 */
	static void clearThreadLocals() {
		request.remove();
		response.remove();
		context.remove();
	}

	public static HttpServletRequest getThreadLocalRequest() {
		return request.get();
	}

	public static HttpServletResponse getThreadLocalResponse() {
		return response.get();
	}

	public static ServletContext getThreadLocalContext() {
		return context.get();
	}

	public static HttpSession getThreadLocalSession() {
		HttpServletRequest req = request.get();
		// getSession() creates a session when the request has none.
		return req != null ? req.getSession() : null;
	}

	public static void writeResponseForUnexpectedFailure(ServletContext servletContext, HttpServletResponse resp, Throwable e) {
		RPCServletUtils.writeResponseForUnexpectedFailure(servletContext, resp, e);
	}
}
