/*
 * Unit tests of the wiki page controller, covering how it turns a request URI into a page path and
 * how it builds the navigation line. The controller is created directly, and its service, renderer
 * and security fields are filled by reflection. The renderer always returns the same HTML and the
 * user is always authenticated. Each test stubs getPageByPath for the exact paths it expects the
 * controller to ask for, so a wrong path gets Mockito's null page and the assertions fail.
 */
package ru.ralvotec.abi.modules.wiki.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageFormat;
import ru.ralvotec.abi.modules.wiki.services.WikiRenderingService;
import ru.ralvotec.abi.modules.wiki.services.WikiService;

/**
 * A wiki page is shown at /wiki followed by its path, as the browser sends it, with its navigation
 * line above it.
 */
class WikiControllerTest {

	private WikiService wikiService;
	private WikiController controller;

	@BeforeEach
	void setUp() {
		wikiService = mock(WikiService.class);
		WikiRenderingService renderingService = mock(WikiRenderingService.class);
		when(renderingService.renderPage(any(), any())).thenReturn("<p>text</p>");
		ServerSecurityService securityService = mock(ServerSecurityService.class);
		when(securityService.isAuthenticated()).thenReturn(true);
		controller = new WikiController();
		// Fields are set by name through reflection, so renaming any of them in the controller
		// breaks this setup.
		ReflectionTestUtils.setField(controller, "wikiService", wikiService);
		ReflectionTestUtils.setField(controller, "wikiRenderingService", renderingService);
		ReflectionTestUtils.setField(controller, "securityService", securityService);
	}

	private static WikiPageEntity page(String parent, String name, String title) {
		WikiPageEntity page = new WikiPageEntity();
		page.setParentPagePath(parent);
		page.setName(name);
		page.setTitle(title);
		page.setFormat(WikiPageFormat.Html);
		page.setContent("<p>text</p>");
		return page;
	}

	/**
	 * Sends a GET with the URI exactly as given, without decoding it first, and returns the
	 * controller's model and view.
	 */
	private ModelAndView get(String requestUri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", requestUri);
		return controller.handle(request, new MockHttpServletResponse());
	}

	@Test
	void pageWithCyrillicNameIsFound() throws Exception {
		when(wikiService.getPageByPath("/Отчёты")).thenReturn(page("", "Отчёты", "Отчёты"));

		// The URI carries the name as percent escapes while the stub is keyed by the plain
		// Cyrillic path, so the page is found only if the controller decodes the escapes before
		// the lookup.
		ModelAndView mav = get("/wiki/%D0%9E%D1%82%D1%87%D1%91%D1%82%D1%8B");

		// A null status means the controller set no error status, such as not found.
		assertNull(mav.getStatus());
		assertEquals("<p>text</p>", mav.getModel().get("body"));
	}

	@Test
	void pageWithPlusInItsNameIsFound() throws Exception {
		when(wikiService.getPageByPath("/c++")).thenReturn(page("", "c++", "C++"));

		// In a path, '+' is a literal plus and not a space as in form data; the /c++ stub is hit
		// only if the controller keeps it.
		ModelAndView mav = get("/wiki/c++");

		assertNull(mav.getStatus());
		assertEquals("<p>text</p>", mav.getModel().get("body"));
	}

	@Test
	void titlesInNavigationAreShownAsText() throws Exception {
		when(wikiService.getPageByPath("/plan")).thenReturn(page("", "plan", "План <2025>"));
		// Both the page and its parent are stubbed, because the navigation line shows the parent's
		// title as well.
		when(wikiService.getPageByPath("/plan/q1")).thenReturn(page("/plan", "q1", "Доходы & расходы"));

		ModelAndView mav = get("/wiki/plan/q1");

		String nav = (String) mav.getModel().get("nav");
		// The characters '<', '>' and '&' in titles must appear HTML-escaped in the navigation
		// markup.
		assertTrue(nav.contains(">План &lt;2025&gt;</a>"), nav);
		assertTrue(nav.contains("<span class='pageTitle'>Доходы &amp; расходы</span>"), nav);
	}
}
