package ru.ralvotec.abi.stimate.proxy.server;

import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.HttpConnectionFactory;

/**
 * HTTP/1.1 connections whose request line is passed through StimateRequestByteBufferNormalizer
 * before parsing, so CP1251 URIs of the desktop Stimate client reach the servlet as UTF-8. Replaces
 * the connector's default HTTP/1.1 factory.
 */
class StimateHttpConnectionFactory extends HttpConnectionFactory {

	@Override
	public Connection newConnection(Connector connector, EndPoint endPoint) {
		HttpConnection connection = new HttpConnection(getHttpConfiguration(), connector, endPoint,
				getHttpCompliance(), isRecordHttpComplianceViolations()) {
			@Override
			protected HttpParser newHttpParser(HttpCompliance compliance) {
				return new HttpParser(newRequestHandler(), getHttpConfiguration().getRequestHeaderSize(), compliance) {
					@Override
					public boolean parseNext(ByteBuffer buffer) {
						// Only a new request starts with its request line
						if (isStart() && buffer.hasRemaining()) {
							normalizeInPlace(buffer);
						}
						return super.parseNext(buffer);
					}
				};
			}
		};
		return configure(connection, connector, endPoint);
	}

	/**
	 * The parser reads the connection's own request buffer, so a rewritten request is copied back
	 * into it; one that would not fit is left as it is.
	 */
	static void normalizeInPlace(ByteBuffer buffer) {
		ByteBuffer normalized = StimateRequestByteBufferNormalizer.normalize(buffer);
		if (normalized != buffer && normalized.remaining() <= buffer.capacity()) {
			buffer.clear();
			buffer.put(normalized);
			buffer.flip();
		}
	}
}
