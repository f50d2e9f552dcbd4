/*
 * Diagnostic echo endpoint that returns a "Result" node. Its "Headers" child and its "Params"
 * child each hold one attribute per header or parameter, with all values shown as an array string.
 * When the caller asks for application/rawxml, the request body node is added in formatted form.
 */
package ru.ralvotec.abi.modules.stimate.integration.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.NativeWebRequest;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

@RestController
@StimateRequestMapping("/sandbox")
public class StimateIntegrationSandboxController {

	/**
	 * No HTTP method is given, so any method reaches the echo handler at the base path plus
	 * "/sandbox/echo".
	 */
	@RequestMapping("/echo")
	public Node echo(NativeWebRequest request) throws IOException {
		Node result = new Node("Result");
		Node headersNode = new Node("Headers");
		result.addNode(headersNode);
		setHeaders(headersNode, request);

		Node paramsNode = new Node("Params");
		result.addNode(paramsNode);
		setParams(paramsNode, request);

		maybeAddNodeFromRequest(result, request);
		return result;
	}

	private void setParams(Node node, NativeWebRequest request) {
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			// Repeated parameters are joined: "x=1&x=2" becomes the attribute x="[1, 2]".
			node.addAttribute(entry.getKey(), Arrays.toString(entry.getValue()));
		}
	}

	private void setHeaders(Node node, NativeWebRequest request) {
		Iterator<String> headerNames = request.getHeaderNames();
		while (headerNames.hasNext()) {
			String headerName = headerNames.next();
			node.addAttribute(headerName, Arrays.toString(request.getHeaderValues(headerName)));
		}
	}

	private void maybeAddNodeFromRequest(Node result, NativeWebRequest request) throws IOException {
		if (!"application/rawxml".equals(request.getHeader("Accept")))
			return;

		// Nothing is added when the body is empty.
		Node node = StimateIntegrationConfig.readNode(request.getNativeRequest(HttpServletRequest.class));
		if (node == null)
			return;
		result.addAttribute("NodeInRequestAsString", node.toFormattedString());
	}

}
