/*
 * Fluent builder that fills one Spring HttpHeaders instance through chained calls, each delegating
 * to the matching HttpHeaders setter and returning the builder. Instances come only from the
 * static headers() factory. build() hands out the same mutable HttpHeaders, not a copy, so calls
 * made on the builder after build() still change the returned object. Each method replaces earlier
 * values for its header, because the underlying HttpHeaders setters set rather than append.
 */
package ru.ralvotec.common.spring.web;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRange;
import org.springframework.http.MediaType;

/**
 * Helper for standard http headers creation
 * <p>
 *
 */
public class HttpHeadersBuilder {
	/**
	 * A single instance, shared by every call on this builder and by every caller that received it
	 * from build().
	 */
	private final HttpHeaders headers = new HttpHeaders();

	/**
	 * Private so that headers() is the only way to obtain a builder.
	 */
	private HttpHeadersBuilder() {
	}

	public static HttpHeadersBuilder headers() {
		return new HttpHeadersBuilder();
	}

	public HttpHeaders build() {
		return headers;
	}

	public HttpHeadersBuilder accept(List<MediaType> acceptableMediaTypes) {
		headers.setAccept(acceptableMediaTypes);
		return this;
	}

	public HttpHeadersBuilder acceptCharset(List<Charset> acceptableCharsets) {
		headers.setAcceptCharset(acceptableCharsets);
		return this;
	}

	public HttpHeadersBuilder accessControlAllowCredentials(boolean allowCredentials) {
		headers.setAccessControlAllowCredentials(allowCredentials);
		return this;
	}

	/**
	 * HttpHeaders writes the list as one comma-separated header value.
	 */
	public HttpHeadersBuilder accessControlAllowHeaders(List<String> allowedHeaders) {
		headers.setAccessControlAllowHeaders(allowedHeaders);
		return this;
	}

	public HttpHeadersBuilder accessControlAllowMethods(List<HttpMethod> allowedMethods) {
		headers.setAccessControlAllowMethods(allowedMethods);
		return this;
	}

	public HttpHeadersBuilder accessControlAllowOrigin(String allowedOrigin) {
		headers.setAccessControlAllowOrigin(allowedOrigin);
		return this;
	}

	public HttpHeadersBuilder accessControlExposeHeaders(List<String> exposedHeaders) {
		headers.setAccessControlExposeHeaders(exposedHeaders);
		return this;
	}

	/**
	 * The value is in seconds, the unit the Access-Control-Max-Age header uses.
	 */
	public HttpHeadersBuilder accessControlMaxAge(long maxAge) {
		headers.setAccessControlMaxAge(maxAge);
		return this;
	}

	public HttpHeadersBuilder accessControlRequestHeaders(List<String> requestHeaders) {
		headers.setAccessControlRequestHeaders(requestHeaders);
		return this;
	}

	public HttpHeadersBuilder accessControlRequestMethod(HttpMethod requestedMethod) {
		headers.setAccessControlRequestMethod(requestedMethod);
		return this;
	}

	public HttpHeadersBuilder allow(Set<HttpMethod> allowedMethods) {
		headers.setAllow(allowedMethods);
		return this;
	}

	public HttpHeadersBuilder cacheControl(String cacheControl) {
		headers.setCacheControl(cacheControl);
		return this;
	}

	public HttpHeadersBuilder connection(String connection) {
		headers.setConnection(connection);
		return this;
	}

	public HttpHeadersBuilder connection(List<String> connection) {
		headers.setConnection(connection);
		return this;
	}

	/**
	 * Writes a form-data Content-Disposition for the given part name and filename.
	 */
	public HttpHeadersBuilder contentDispositionFormData(String name, String filename) {
		headers.setContentDispositionFormData(name, filename);
		return this;
	}

	public HttpHeadersBuilder contentLength(long contentLength) {
		headers.setContentLength(contentLength);
		return this;
	}

	public HttpHeadersBuilder contentType(MediaType mediaType) {
		headers.setContentType(mediaType);
		return this;
	}

	/**
	 * Date values are milliseconds since the epoch, formatted by HttpHeaders as an HTTP date;
	 * headerName selects which header receives it, while date(long) below targets Date.
	 */
	public HttpHeadersBuilder date(String headerName, long date) {
		headers.setDate(headerName, date);
		return this;
	}

	public HttpHeadersBuilder date(long date) {
		headers.setDate(date);
		return this;
	}

	public HttpHeadersBuilder eTag(String eTag) {
		headers.setETag(eTag);
		return this;

	}

	/**
	 * expires, ifModifiedSince and lastModified take the same epoch-millisecond form.
	 */
	public HttpHeadersBuilder expires(long expires) {
		headers.setExpires(expires);
		return this;
	}

	public HttpHeadersBuilder ifModifiedSince(long ifModifiedSince) {
		headers.setIfModifiedSince(ifModifiedSince);
		return this;
	}

	public HttpHeadersBuilder ifNoneMatch(List<String> ifNoneMatchList) {
		headers.setIfNoneMatch(ifNoneMatchList);
		return this;
	}

	public HttpHeadersBuilder ifNoneMatch(String ifNoneMatch) {
		headers.setIfNoneMatch(ifNoneMatch);
		return this;
	}

	public HttpHeadersBuilder lastModified(long lastModified) {
		headers.setLastModified(lastModified);
		return this;
	}

	public HttpHeadersBuilder location(URI location) {
		headers.setLocation(location);
		return this;
	}

	public HttpHeadersBuilder origin(String origin) {
		headers.setOrigin(origin);
		return this;
	}

	public HttpHeadersBuilder pragma(String pragma) {
		headers.setPragma(pragma);
		return this;
	}

	public HttpHeadersBuilder range(List<HttpRange> ranges) {
		headers.setRange(ranges);
		return this;
	}

	public HttpHeadersBuilder upgrade(String upgrade) {
		headers.setUpgrade(upgrade);
		return this;
	}

	/**
	 * Works for any header name and replaces whatever that name already holds, including values
	 * written by the typed methods above.
	 */
	public HttpHeadersBuilder set(String headerName, String headerValue) {
		headers.set(headerName, headerValue);
		return this;
	}
}
