/*
 * Servlet filter that sets configured response headers on requests whose path matches a registered
 * Ant-style pattern. The addHeader overloads fill one map of patterns to headers before use. On
 * each request doFilterInternal resolves the lookup path and takes the headers for an exact key,
 * or else for the most specific matching pattern. It writes them onto the response and wraps it,
 * so later setHeader calls for those names keep the configured values. Requests with no match pass
 * through unchanged.
 */
package ru.ralvotec.common.spring.web;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.http.HttpHeaders;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Custom http headers registrator. It's helpful for additional client configuration of e.g.:
 * https://developer.mozilla.org/en-US/docs/Web/HTTP/Headers/X-Frame-Options
 * <p>
 *
 */
public class HeadersFilter extends OncePerRequestFilter {
	/**
	 * Several values of one header are sent as a single comma-separated value.
	 */
	private static final Joiner HEADER_VALUES_JOINER = Joiner.on(", ");

	private final UrlPathHelper urlPathHelper = new UrlPathHelper();
	private final PathMatcher pathMatcher = new AntPathMatcher();
	/**
	 * Keyed by pattern; several patterns may share one HttpHeaders instance.
	 */
	private final Map<String, HttpHeaders> headersMappings = new HashMap<>();

	public HeadersFilter addHeader(List<String> patterns, HttpHeaders headers) {
		for (String pattern : patterns) {
			// Each pattern may be registered once, so all headers for it must be passed together;
			// patterns earlier in the list than a rejected duplicate stay registered.
			if (headersMappings.containsKey(pattern)) {
				throw new IllegalArgumentException("Header for pattern [" + pattern + "] already registered. Register header with other headers for this pattern");
			}
			headersMappings.put(pattern, headers);
		}
		return this;
	}

	public HeadersFilter addHeader(List<String> patterns, HttpHeadersBuilder headersBuilder) {
		// The builder's own HttpHeaders instance is stored, so later calls on that builder still
		// change what the filter sends.
		return addHeader(patterns, headersBuilder.build());
	}

	public HeadersFilter addHeader(String pattern, HttpHeaders headers) {
		return addHeader(Arrays.asList(pattern), headers);
	}

	public HeadersFilter addHeader(String pattern, HttpHeadersBuilder headersBuilder) {
		return addHeader(pattern, headersBuilder.build());
	}

	@Override
	protected void initFilterBean() throws ServletException {
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse originalResponse, FilterChain filterChain) throws ServletException, IOException {
		ServletResponse response = originalResponse;
		String lookupPath = urlPathHelper.getLookupPathForRequest(request);
		HttpHeaders headers = lookupHeaders(lookupPath);
		if (headers != null) {
			// Headers are set before the chain runs, so they are already on the response when
			// downstream code writes or commits it.
			applyHeaders((HttpServletResponse) response, headers);
			// Only setHeader is overridden in the wrapper; addHeader and other mutators reach the
			// original response unchanged.
			response = new HeadersAwareServletResponse((HttpServletResponse) response, headers);
		}
		filterChain.doFilter(request, response);
	}

	private HttpHeaders lookupHeaders(String urlPath) {
		// An exact key match skips pattern matching, e.g. a registered "/login" for path "/login".
		HttpHeaders headers = headersMappings.get(urlPath);
		if (headers == null) {
			List<String> patterns = new ArrayList<String>(headersMappings.keySet());
			patterns.sort(pathMatcher.getPatternComparator(urlPath));
			for (String registeredPath : patterns) {
				if (pathMatcher.match(registeredPath, urlPath)) {
					return headersMappings.get(registeredPath);
				}
			}
		}
		// null when nothing matches, which makes doFilterInternal skip all header handling.
		return headers;
	}

	private void applyHeaders(HttpServletResponse response, HttpHeaders headers) {
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// setHeader replaces any value the response already has for that name.
			response.setHeader(header.getKey(), HEADER_VALUES_JOINER.join(header.getValue()));
		}
	}

	private static final class HeadersAwareServletResponse extends HttpServletResponseWrapper {

		private final HttpHeaders headers;

		private HeadersAwareServletResponse(HttpServletResponse response, HttpHeaders headers) {
			super(response);
			this.headers = headers;
		}

		@Override
		public void setHeader(String name, String value) {
			// HttpHeaders lookups ignore case, so "x-frame-options" also hits a configured
			// "X-Frame-Options"; the passed value is then replaced by the configured one, and
			// other names pass through.
			List<String> values = headers.get(name);
			if (values != null) {
				super.setHeader(name, HEADER_VALUES_JOINER.join(values));
			} else {
				super.setHeader(name, value);
			}
		}

	}
}
