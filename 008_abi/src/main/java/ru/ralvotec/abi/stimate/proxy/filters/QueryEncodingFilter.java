/*
 * Servlet filter that sets Jetty's query-string encoding per request, choosing it by the kind of
 * client. It then always passes the request on down the chain.
 */
package ru.ralvotec.abi.stimate.proxy.filters;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class QueryEncodingFilter extends OncePerRequestFilter {

    private String webEncoding;
    private String stimateClientEncoding;

    public QueryEncodingFilter(String webEncoding, String stimateClientEncoding) {
        this.webEncoding = webEncoding;
        this.stimateClientEncoding = stimateClientEncoding;
    }

    @Override
    protected void doFilterInternal(
        HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        // Only an IsWeb header equal to exactly "1" selects the web encoding. A missing header or
        // any other value selects the client encoding.
        String encoding = isWebStimateRequest(request) ? webEncoding : stimateClientEncoding;
        // A null or empty encoding sets no attribute, so Jetty keeps its default.
        if (!Strings.isNullOrEmpty(encoding)) {
            // Переопределяем кодировку строки запроса Jetty в зависимости от типа клиента
            request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", encoding);
        }

        filterChain.doFilter(request, response);
    }

    private boolean isWebStimateRequest(HttpServletRequest clientRequest) {
        return "1".equals(clientRequest.getHeader("IsWeb"));
    }
}
