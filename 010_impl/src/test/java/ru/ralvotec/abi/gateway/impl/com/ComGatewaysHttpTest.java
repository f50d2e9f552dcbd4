/*
 * Runs the gateways against a JDK HttpServer bound to a free loopback port and checks both sides
 * of each call. The handler records each request and answers with the STIML node that the per-test
 * answers function builds from it. startServer points the dispatch transport at that port through
 * Spring environment settings, installs a session and creates the shared client, and stopServer
 * undoes these steps in reverse. Each test sets answers first, calls one gateway method, then
 * asserts on the result and on the received list in arrival order.
 */
package ru.ralvotec.abi.gateway.impl.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;
import ru.ralvotec.abi.gateway.impl.com.async.StimateAsyncCallContextHolder;
import ru.ralvotec.abi.gateway.impl.com.async.StimateBinaryIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.async.StimateIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.common.ComReportGateway;
import ru.ralvotec.abi.gateway.impl.com.config.ComConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.StimateGsonFactory;
import ru.ralvotec.abi.gateway.impl.com.registry.ComRegistryGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;

/**
 * The gateways against a Stimate server stand-in on the loopback: what they send over HTTP and
 * what they make of the STIML answers.
 */
class ComGatewaysHttpTest {

	/** One request as the server received it. */
	private static class Received {
		String method;
		String path;
		/**
		 * Still percent-encoded; null when the request has no query string, as java.net.URI
		 * reports it.
		 */
		String rawQuery;
		/**
		 * Value of the LicGUID request header, which the tests compare with the client's session
		 * id.
		 */
		String licGuid;
		String contentType;
		byte[] body;
	}

	/**
	 * The handler runs on the server's own thread while the test thread reads the list, so a
	 * copy-on-write list keeps each add visible without locking.
	 */
	private final List<Received> received = new CopyOnWriteArrayList<>();
	/**
	 * Set by each test before it calls a gateway; JUnit makes a fresh test instance per method, so
	 * no answer carries over.
	 */
	private Function<Received, Node> answers;
	private HttpServer server;
	private DispatchGatewayClient client;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and the real one is read back from
		// server.getAddress() below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();

		// the transport of gw-com-dispatch-context.xml, pointed at the stand-in by the settings
		StandardEnvironment environment = new StandardEnvironment();
		Map<String, Object> settings = new HashMap<>();
		settings.put("abi.gw.http.host", "127.0.0.1");
		settings.put("abi.gw.http.port", server.getAddress().getPort());
		// addFirst gives these settings precedence over the system properties and environment
		// variables already in the StandardEnvironment.
		environment.getPropertySources().addFirst(new MapPropertySource("test", settings));
		DispatchGatewayManager.start(environment);

		StimateSessionManager.createAndInstall();
		client = DispatchGatewayClientManager.create(DispatchGatewayManager.getDispatchGateway());
	}

	@AfterEach
	void stopServer() {
		// The async call context is removed here because the break test installs one on this
		// thread.
		client.close();
		StimateSessionManager.release();
		StimateAsyncCallContextHolder.remove();
		DispatchGatewayManager.stop();
		// Delay 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Received request = new Received();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getRawPath();
		request.rawQuery = exchange.getRequestURI().getRawQuery();
		request.licGuid = exchange.getRequestHeaders().getFirst("LicGUID");
		request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		try (InputStream in = exchange.getRequestBody()) {
			request.body = in.readAllBytes();
		}
		// Recorded before the answer is built, so the request is listed even when answers throws.
		received.add(request);
		byte[] answer = NodeConverters.toBytes(answers.apply(request));
		// A fixed length is sent; with this API a length of 0 would mean a chunked body and -1 no
		// body.
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private ComSecurityGateway securityGateway() {
		// A fresh gateway per call, sharing the one client and thus its session.
		ComSecurityGateway gateway = new ComSecurityGateway();
		gateway.setClient(client);
		gateway.setGson(new GsonBean(StimateGsonFactory.createGson()));
		return gateway;
	}

	private String sessionId() {
		// The shared client's session id, which requests carry in the LicGUID header.
		return client.getStimateSession().getId();
	}

	@Test
	void loginPostsTheCredentialsAsStimlAndReadsTheRights() throws Exception {
		// Only the enter request gets rights. It echoes the LicGUID header back as SessionID, so
		// the id the gateway reads is the client's own session id; every other path gets an empty
		// Result.
		answers = request -> {
			if (request.path.equals("/project~enter")) {
				return NodeBuilders.node("Result").attr("SessionID", request.licGuid).attr("IsAdmin", "1")
						.attr("ConfigEnabled", "0").attr("SuperUser", "1").attr("HelpContext", "help.chm").build();
			}
			return new Node("Result");
		};

		AuthenticationResult result = securityGateway().login("demo.drx", "Иванов", "secret", "Бухгалтерия", "127.0.0.1",
				"JUnit");

		assertTrue(result.isAuthenticated());
		assertEquals(sessionId(), result.getSessionId());
		// IsAdmin and SuperUser 1 map to true, while ConfigEnabled 0 maps to a false config right.
		assertTrue(result.isAdminRight());
		assertFalse(result.isConfigRight());
		assertTrue(result.isSuperUserRight());
		assertEquals("help.chm", result.getHelpContext());

		// Exactly three requests, in this order: user info, enter and client info.
		assertEquals(3, received.size());
		Received userInfo = received.get(0);
		assertEquals("/project~GetUserInfo", userInfo.path);
		// the query is URL-encoded in cp1251: "Иванов"
		assertTrue(userInfo.rawQuery.contains("UserName=%C8%E2%E0%ED%EE%E2"), userInfo.rawQuery);

		Received enter = received.get(1);
		// The enter request is a POST with Content-Type rawxml whose body is a STIML Result node
		// carrying the credentials as attributes.
		assertEquals("POST", enter.method);
		assertEquals("/project~enter", enter.path);
		assertEquals("rawxml", enter.contentType);
		assertEquals(sessionId(), enter.licGuid);
		Node content = NodeConverters.fromBytes(enter.body);
		assertEquals("Result", content.getName());
		assertEquals("demo.drx", content.getAttributeFirstValue("ConfigName"));
		assertEquals("Иванов", content.getAttributeFirstValue("UserName"));
		assertEquals("secret", content.getAttributeFirstValue("Password"));
		assertEquals("Бухгалтерия", content.getAttributeFirstValue("WorkPlace"));

		assertEquals("/project~SetClientInfo", received.get(2).path);
		// CVer carries the last login argument.
		assertTrue(received.get(2).rawQuery.contains("CVer=JUnit"), received.get(2).rawQuery);
	}

	@Test
	void loginOfTheUserAlreadyConnectedReadsTheRightsOfTheSession() {
		answers = request -> {
			// The null check keeps a request without a query from throwing. A request with info=2
			// gets the rights answer, and any other info request gets the session tree.
			if (request.path.equals("/project~info") && request.rawQuery != null && request.rawQuery.contains("info=2")) {
				return NodeBuilders.node("Result").attr("ConfigName", "demo.drx").attr("UserName", "Иванов")
						.attr("SuperUser", "1").attr("IsAdmin", "1").attr("ConfigEnabled", "1").build();
			}
			if (request.path.equals("/project~info")) {
				// Sessions nest under configs, demo (the configuration name without .drx), project
				// and Sessions, with one node named by the client's session id, marked Connected
				// and holding the same UserName as the login.
				return NodeBuilders.node("Result").nodes(NodeBuilders.node("configs").nodes(NodeBuilders.node("demo")
						.nodes(NodeBuilders.node("project").nodes(NodeBuilders.node("Sessions").nodes(NodeBuilders
								.node(sessionId()).attr("Connected", "true").attr("UserName", "Иванов"))))))
						.build();
			}
			// the enter answers without a SessionID: the session is already connected
			return new Node("Result");
		};

		AuthenticationResult result = securityGateway().login("demo.drx", "Иванов", "secret", "Бухгалтерия", "127.0.0.1",
				"JUnit");

		assertTrue(result.isAuthenticated());
		assertEquals(sessionId(), result.getSessionId());
		// Although enter gives no SessionID, all three rights are still expected to be true, as
		// the info=2 answer gives them.
		assertTrue(result.isAdminRight());
		assertTrue(result.isConfigRight());
		assertTrue(result.isSuperUserRight());
	}

	@Test
	void classifierInASubfolderOfTheClassifiersIsFound() throws Exception {
		// A backslash-separated storage path; each GetStorageItems request is told apart by its
		// decoded Path parameter.
		String classifiers = "Конфигурация\\Классификаторы";
		answers = request -> {
			// queryParam is called for every request here, so each one must carry a query string.
			String path = queryParam(request, "Path");
			// The classifiers folder lists only the subfolder Банковские, flagged with IsFolder 1,
			// so the gateway is expected to descend into it to find Банки.
			if (request.path.equals("/stmport~GetStorageItems") && path.equals(classifiers)) {
				return NodeBuilders.node("Result").flags(Node.FLAG_ARRAY)
						.nodes(NodeBuilders.node("item").attr("FileName", "Банковские").attr("IsFolder", "1")).build();
			}
			if (request.path.equals("/stmport~GetStorageItems") && path.equals(classifiers + "\\Банковские")) {
				return NodeBuilders.node("Result").flags(Node.FLAG_ARRAY)
						.nodes(NodeBuilders.node("item").attr("FileName", "Банки")).build();
			}
			// Any other storage listing returns the field Код with DataType 3.
			if (request.path.equals("/stmport~GetStorageItems")) {
				return NodeBuilders.node("Result").flags(Node.FLAG_ARRAY)
						.nodes(NodeBuilders.node("item").attr("FileName", "Код").attr("DataType", "3")).build();
			}
			// Every remaining request gets the value as Cp1251 bytes in the node's data, which the
			// gateway must return as the same string.
			return NodeBuilders.node("Result").data("044525225".getBytes(Charset.forName("Cp1251")))
					.build();
		};
		ComRegistryGateway gateway = new ComRegistryGateway();
		gateway.setClient(client);

		assertEquals("044525225", gateway.getClassifierEntryValue("cfgregs", "Банки", "Код"));
	}

	/** One query parameter of a request, decoded from cp1251; "" when it isn't there. */
	private static String queryParam(Received request, String name) {
		// Requires a non-null rawQuery. Matching on the name plus '=' keeps Path from matching a
		// parameter such as PathX; for name Path and pair Path=abc the value starts at index 5 and
		// decodes to abc. The first match wins.
		for (String pair : request.rawQuery.split("&")) {
			if (pair.startsWith(name + "=")) {
				try {
					// Percent-decodes with windows-1251, the charset the gateways use for query
					// text in these tests.
					return URLDecoder.decode(pair.substring(name.length() + 1), "windows-1251");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return "";
	}

	@Test
	void sessionInfoAnswerIsMappedIntoTheModel() {
		answers = request -> NodeBuilders.node("Result").attr("ConfigName", "demo.drx").attr("UserName", "Иванов")
				.attr("Workplace", "Бухгалтерия").attr("SuperUser", "1").attr("IsAdmin", "0").attr("ConfigEnabled", "1")
				.build();

		// The single-type import of security.model.StimateSessionInfo shadows the same-named class
		// of this package, so info is the security model, not the session key.
		StimateSessionInfo info = securityGateway().getStimateSessionInfo("abc-1");

		assertEquals("GET", received.get(0).method);
		assertEquals("/project~info", received.get(0).path);
		// The session id goes in the query as session=, not in the path.
		assertTrue(received.get(0).rawQuery.contains("session=abc-1"), received.get(0).rawQuery);
		assertEquals("demo.drx", info.getConfigName());
		assertEquals("Иванов", info.getUserName());
		assertEquals("Бухгалтерия", info.getWorkplace());
		// Attribute strings 1 and 0 become true and false: SuperUser 1, IsAdmin 0, ConfigEnabled
		// 1.
		assertTrue(info.isSuperUserRights());
		assertFalse(info.isAdminRights());
		assertTrue(info.isConfigRights());
	}

	@Test
	void errorNodeBecomesAnErrorWithItsMessageAndAttributes() {
		// An Error child carries the message; the Result's attributes and the Info child's content
		// are expected in the error's attribute map.
		answers = request -> NodeBuilders.node("Result").attr("NeedNewPW", "1")
				.nodes(NodeBuilders.node("Error").content("Срок действия пароля истёк"),
						NodeBuilders.node("Info").content("Смените пароль"))
				.build();

		StimateResponseErrorException error = assertThrows(StimateResponseErrorException.class,
				() -> securityGateway().getStimateSessionInfo("abc-1"));

		assertEquals("Срок действия пароля истёк", error.getOriginalMessage());
		assertEquals("1", error.getErrorAttributes().get("NeedNewPW"));
		// The Info child's content is keyed as info in lower case.
		assertEquals("Смените пароль", error.getErrorAttributes().get("info"));
	}

	@Test
	void sectionToolsMapMenusRecursivelyAndButtonHintsFromNodeNames() {
		answers = request -> NodeBuilders.node("Result")
				.nodes(NodeBuilders.node("MenuBar").nodes(
						NodeBuilders.node("Файл").nodes(NodeBuilders.node("Открыть").attr("Image", "5"))),
						NodeBuilders.node("Buttons").nodes(
								NodeBuilders.node("Печать").attr("Id", "print").attr("ImageIndex", "3").attr("Disabled", "1")))
				.build();

		// Both constructor arguments are null here; an instance initializer of an anonymous
		// subclass sets the client before getSectionTools runs.
		ToolsContainer tools = new ComConfigGateway(null, null) {
			{
				setClient(client);
			}
		}.getSectionTools("12");

		assertEquals("/tools~GetSectionTools", received.get(0).path);
		assertTrue(received.get(0).rawQuery.contains("SectionID=12"), received.get(0).rawQuery);
		// Menu items take their caption from the node name, their image from Image, and recurse
		// into child nodes.
		BaseToolMetadata file = tools.getMenuBar()[0];
		assertEquals("Файл", file.getCaption());
		assertEquals("Открыть", file.getItems()[0].getCaption());
		assertEquals("5", file.getItems()[0].getImage());
		BaseToolMetadata print = tools.getButtons()[0];
		// Buttons instead take the node name as their hint, the image from ImageIndex and disabled
		// from Disabled 1.
		assertEquals("Печать", print.getHint());
		assertEquals("print", print.getId());
		assertEquals("3", print.getImage());
		assertTrue(print.isDisabled());
	}

	@Test
	void breakAnswerIsReturnedAsAnIntermediateResponse() {
		// Break 1 marks the answer as intermediate. Module and Token name it, the node content is
		// an HTML string, and the Params child carries the request id and caption.
		answers = request -> NodeBuilders.node("Result").attr("Break", "1").attr("Module", "sign")
				.attr("Token", "SignDialog").content("<p>Подпишите документ</p>")
				.nodes(NodeBuilders.node("Params").attr("RequestID", "42").attr("Caption", "Подпись"))
				.build();
		ComReportGateway gateway = new ComReportGateway();
		gateway.setClient(client);
		StimateIntermediateResponsePostProcessor processor = new StimateIntermediateResponsePostProcessor();
		// The processor's binary helper is set by reflection to one built from two null arguments.
		ReflectionTestUtils.setField(processor, "binary", new StimateBinaryIntermediateResponsePostProcessor(null, null));
		ReflectionTestUtils.setField(gateway, "intermediateResponseHandler", processor);
		// A fresh async call context is installed for this thread; stopServer removes it.
		StimateAsyncCallContextHolder.install(new StimateAsyncCallContext());

		StimateAsyncResponse<Boolean> response = gateway.beginQueryDocPrint("view-1");

		assertTrue(received.get(0).rawQuery.contains("ViewIdent=view-1"), received.get(0).rawQuery);
		// beginQueryDocPrint sends the view id as ViewIdent and adds WSM=1.
		assertTrue(received.get(0).rawQuery.contains("WSM=1"), received.get(0).rawQuery);
		assertTrue(response.isIntermediateResponse());
		// An intermediate answer has no result, so getResult is null.
		assertNull(response.getResult());
		StimateIntermediateResponse intermediate = response.getIntermediateResponse();
		assertEquals("sign", intermediate.getModule());
		assertEquals("SignDialog", intermediate.getToken());
		// RequestID from Params becomes the context's request id, and the node content appears
		// among the params under CONTENT.
		assertEquals("42", intermediate.getContext().getRequestId());
		assertEquals("Подпись", intermediate.getParams().get("Caption").asString());
		assertEquals("<p>Подпишите документ</p>", intermediate.getParams().get("CONTENT").asString());
	}
}
