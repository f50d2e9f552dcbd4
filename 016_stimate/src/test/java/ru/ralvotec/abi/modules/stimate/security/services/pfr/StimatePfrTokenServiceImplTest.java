/*
 * Integration test of the PFR token refresh against a real local HTTP server from the JDK. Before
 * each test a server is started on a free loopback port, and its /refresh handler stores the whole
 * request body and answers with a fixed JSON token. The test points the service's configuration at
 * that server and refreshes a token made of characters that form encoding treats specially. It
 * then checks the parsed access token, and checks that the posted form field decodes back to
 * exactly the token sent.
 */
package ru.ralvotec.abi.modules.stimate.security.services.pfr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;

/**
 * An expired PFR token is refreshed by posting its refresh token as a form field to the configured
 * URL; the server reads back the very token the user was given.
 */
class StimatePfrTokenServiceImplTest {

	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread after the call, hence the
	 * atomic reference.
	 */
	private final AtomicReference<String> receivedBody = new AtomicReference<>();

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the test reads the chosen port back through
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/refresh", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
			}
			receivedBody.set(new String(body.toByteArray(), StandardCharsets.UTF_8));
			byte[] answer = "{\"accessToken\":\"fresh\",\"refreshToken\":\"next\",\"expires\":3600}".getBytes(StandardCharsets.UTF_8);
			// The exact length is sent up front, so the fixed JSON answer goes out as one body of
			// known size.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void refreshTokenIsReceivedAsGiven() throws Exception {
		StimateSecurityConfigurationProperties properties = new StimateSecurityConfigurationProperties();
		properties.setRefreshPfrTokenUrl(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/refresh"));
		StimatePfrTokenServiceImpl service = new StimatePfrTokenServiceImpl(properties);
		// Contains '+', '/' and '=', which must be percent-encoded in a form body to arrive
		// intact; a bare '+' would be read back as a space.
		String refreshToken = "dGVzdCt0b2tlbi8x+a/b==";

		String fresh = service.refreshToken(refreshToken);

		assertEquals("fresh", service.getTokenFromStr(fresh).getAccessToken());
		String body = receivedBody.get();
		// The body is expected to be a single name=value pair, so the first '=' separates the
		// field name from its encoded value.
		String field = body.substring(0, body.indexOf('='));
		String value = URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8.name());
		assertEquals("refreshToken", field);
		assertEquals(refreshToken, value);
	}
}
