package ru.ralvotec.abi.modules.stimate.integration.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javax.servlet.ServletInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;

/**
 * The echo answers with the request's headers, parameters and, for a rawxml request, its body node.
 */
class StimateIntegrationSandboxControllerTest {

	@Test
	void echoIncludesTheBodyOfAChunkedRequest() throws Exception {
		Node document = new Node("Document");
		document.addAttribute("ID", "7");
		byte[] body = NodeConverters.toBytes(document);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/integration/stimate/sandbox/echo") {
			@Override
			public ServletInputStream getInputStream() {
				// A chunked upload: none of the body is buffered yet when the controller looks.
				return new DelegatingServletInputStream(new ByteArrayInputStream(body)) {
					@Override
					public int available() {
						return 0;
					}
				};
			}
		};
		request.setContentType("application/rawxml");
		request.addHeader("Accept", "application/rawxml");

		Node result = new StimateIntegrationSandboxController().echo(new ServletWebRequest(request));

		assertTrue(result.hasAttribute("NodeInRequestAsString"));
	}
}
