/*
 * Turns BIRT report actions into link targets for HTML output. Bookmarks become fragment links,
 * drill-throughs are built from the servlet request found in the app context, and every other
 * action type passes its action string through unchanged. The query parameter names for the target
 * report and format are fixed per instance.
 */
package ru.ralvotec.birt.spring.core.impl;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.IAction;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.springframework.web.util.UriUtils;

/**
 * Builds hyperlink, bookmark and drill-through URLs. A drill-through goes back to the URI of the
 * current request with the target report, format and bound parameters as request parameters.
 */
public class SimpleRequestParameterActionHandler implements IHTMLActionHandler {
    private final String reportParameterName;
    private final String formatParameterName;

    /**
     * Null names mean the view's own "__report" and "__format".
     */
    public SimpleRequestParameterActionHandler(String reportParameterName, String formatParameterName) {
        this.reportParameterName = reportParameterName != null ? reportParameterName : "__report";
        this.formatParameterName = formatParameterName != null ? formatParameterName : "__format";
    }

    @Override
    public String getURL(IAction action, IReportContext context) {
        // A null report context falls through with no app context, so no request is found and the
        // drill-through URL starts with "?", relative to the current page.
        return getURL(action, context != null ? context.getAppContext() : null);
    }

    @Override
    public String getURL(IAction action, Object context) {
        switch (action.getType()) {
        case IAction.ACTION_BOOKMARK:
            return "#" + action.getBookmark();
        case IAction.ACTION_DRILLTHROUGH:
            return buildDrillThroughUrl(action, context);
        default:
            return action.getActionString();
        }
    }

    private String buildDrillThroughUrl(IAction action, Object context) {
        StringBuilder url = new StringBuilder();
        HttpServletRequest request = findRequest(context);
        if (request != null) {
            // Only the request URI is used, without its query string, so parameters of the current
            // request are not carried over.
            url.append(request.getRequestURI());
        }
        // Example: report "a b.rptdesign", format "pdf" and binding Year=2020, with request URI
        // "/app/run", give "/app/run?__report=a%20b.rptdesign&__format=pdf&Year=2020". Names and
        // values are query-encoded, so an "&" or "=" inside them cannot split a parameter.
        url.append('?').append(reportParameterName).append('=').append(encode(action.getReportName()));
        if (action.getFormat() != null) {
            url.append('&').append(formatParameterName).append('=').append(encode(action.getFormat()));
        }
        Map<?, ?> bindings = action.getParameterBindings();
        if (bindings != null) {
            for (Map.Entry<?, ?> e : bindings.entrySet()) {
                // A binding with a null value is still written, as "key=" with an empty value.
                url.append('&').append(encode(String.valueOf(e.getKey())))
                        .append('=').append(e.getValue() != null ? encode(String.valueOf(e.getValue())) : "");
            }
        }
        if (action.getBookmark() != null) {
            // The bookmark is appended as a fragment without encoding.
            url.append('#').append(action.getBookmark());
        }
        return url.toString();
    }

    private static HttpServletRequest findRequest(Object context) {
        if (context instanceof Map) {
            // A request is found only when the context is a Map holding an HttpServletRequest
            // under the viewer request key; that is the key AbstractSingleFormatBirtView fills.
            Object request = ((Map<?, ?>) context).get(EngineConstants.APPCONTEXT_BIRT_VIEWER_HTTPSERVET_REQUEST);
            if (request instanceof HttpServletRequest) {
                return (HttpServletRequest) request;
            }
        }
        return null;
    }

    private static String encode(String value) {
        return UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8);
    }
}
