/*
 * Static helpers that read an HttpServletRequest for logging: the client address and a multi-line
 * text dump of the request.
 */
package ru.ralvotec.common.web;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet request helpers.
 */
public final class ServletUtils {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ServletUtils() {
    }

    /**
     * Address of the client that sent the request.
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        // Returns the address the container reports for the immediate peer; forwarding headers are
        // not read here.
        return request.getRemoteAddr();
    }

    /**
     * Request line, headers and parameters as text, for log messages.
     */
    public static String dumpRequest(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        // The first dump line is method, URI, optional query string and client address, e.g. "GET
        // /app/x?id=1 from …".
        sb.append(request.getMethod()).append(' ').append(request.getRequestURI());
        if (request.getQueryString() != null) {
            sb.append('?').append(request.getQueryString());
        }
        sb.append(" from ").append(request.getRemoteAddr());
        for (String name : Collections.list(request.getHeaderNames())) {
            // A header that occurs more than once shows all its values as one list, e.g. "Accept:
            // [a, b]".
            sb.append("\n  ").append(name).append(": ").append(Collections.list(request.getHeaders(name)));
        }
        // Each parameter gets one line with its values joined by commas, e.g. "param id=1,2".
        request.getParameterMap().forEach((name, values) ->
                sb.append("\n  param ").append(name).append('=').append(String.join(",", values)));
        return sb.toString();
    }
}
