/*
 * Drives DeferredFilesManagerServlet through mock requests. A multipart upload answers "OK:" and
 * an id, a GET under "/deferredFiles/" with that id returns the stored file, and failures answer
 * "ERROR:" with a message. Each test gets its own annotation-configured web context, registered as
 * the root context of a mock servlet context, from which the servlet takes its beans when init is
 * called. Tests may change configuration beans between setUp and init. The translation of error
 * messages through the message bundles is checked on its own.
 */
package ru.ralvotec.common.io.deferred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import ru.ralvotec.common.i18n.MessagesUtils;

class DeferredFilesManagerServletTest {

	/**
	 * Separates the parts of the hand-built multipart bodies; it must not occur inside any
	 * uploaded content.
	 */
	private static final String BOUNDARY = "----deferred-test";

	private AnnotationConfigWebApplicationContext context;
	private MockServletContext servletContext;
	private DeferredFilesManagerServlet servlet;

	@BeforeEach
	void setUp() {
		servletContext = new MockServletContext();
		context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(servletContext);
		context.register(DeferredFilesManagerConfig.class);
		context.refresh();
		// Registered as the root web context so the servlet, which is given only the servlet
		// context, can look up the deferred-files beans.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		// Left uninitialised so each test can adjust configuration first, as the size-limit test
		// does.
		servlet = new DeferredFilesManagerServlet();
	}

	@AfterEach
	void tearDown() {
		servlet.destroy();
		context.close();
	}

	private MockHttpServletResponse upload(String fileName, String content) throws Exception {
		// One "file" part in multipart/form-data form: a boundary line, the part headers, a blank
		// line, the content, and the closing boundary with two trailing dashes. Lines end in CRLF
		// as the format requires.
		String body = "--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"
				+ content + "\r\n"
				+ "--" + BOUNDARY + "--\r\n";
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/deferredUpload");
		request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// UTF-8 so that getContentAsString decodes the replies, including translated messages,
		// correctly.
		response.setCharacterEncoding("UTF-8");
		servlet.service(request, response);
		return response;
	}

	private MockHttpServletResponse download(String id) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/deferredFiles/" + id);
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		servlet.service(request, response);
		return response;
	}

	@Test
	void uploadedFileComesBackById() throws Exception {
		servlet.init(new MockServletConfig(servletContext));

		String reply = upload("report.txt", "deferred content").getContentAsString();
		assertTrue(reply.startsWith("OK:"), reply);
		// The id is everything after the "OK:" prefix and is used unchanged in the download path.
		String id = reply.substring("OK:".length());

		MockHttpServletResponse response = download(id);
		assertEquals(200, response.getStatus());
		assertEquals("deferred content", response.getContentAsString());
		// The original file name comes back in the Content-Disposition header of the download.
		assertTrue(response.getHeader("Content-Disposition").contains("report.txt"));

		// unknown ids are refused
		MockHttpServletResponse missing = download("no-such-id");
		// An unknown id gives status 400 and an "ERROR:" body.
		assertEquals(400, missing.getStatus());
		assertTrue(missing.getContentAsString().startsWith("ERROR:"));
	}

	@Test
	void fileOverTheSizeLimitIsRefusedWithAMessage() throws Exception {
		// Changed before init so the servlet starts with a 4-byte limit. The upload "more than
		// four bytes" is 20 bytes, well over it.
		context.getBean(DeferredFilesConfigurationProperties.class).setMaxUploadSize(4);
		servlet.init(new MockServletConfig(servletContext));

		MockHttpServletResponse response = upload("big.txt", "more than four bytes");
		// An over-limit upload answers 500 with an "ERROR:" reply.
		assertEquals(500, response.getStatus());
		String reply = response.getContentAsString();
		assertTrue(reply.startsWith("ERROR:") && reply.length() > "ERROR:".length(), reply);
		// The reply must carry a resolved message text, not the bare message key.
		assertTrue(!reply.contains("error.fileSizeLimitExceeded"), reply);
	}

	@Test
	void messagesComeInTheLanguageAsked() {
		// The same key with argument 1.0 is looked up for the "ru" locale and for the root locale,
		// which must resolve to different bundles.
		String russian = MessagesUtils.getMessages(DeferredFilesManager.class, "deferredFiles", new Locale("ru"))
				.get("error.fileSizeLimitExceeded", 1.0);
		String plain = MessagesUtils.getMessages(DeferredFilesManager.class, "deferredFiles", Locale.ROOT)
				.get("error.fileSizeLimitExceeded", 1.0);
		assertTrue(russian.startsWith("Файл слишком большой"), russian);
		assertTrue(plain.startsWith("The file is too large"), plain);
	}
}
