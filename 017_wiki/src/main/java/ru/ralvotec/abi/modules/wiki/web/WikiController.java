/*
 * Serves wiki pages, stored wiki files, JSON lists of files and pages, an image-picker gallery and
 * file uploads for the editor. For a page or file request, the handler removes the context path
 * and the "/wiki" or "/wikifiles" prefix from the URI, decodes the rest into a path, and looks it
 * up through WikiService. Pages are rendered by WikiRenderingService into the "wiki/wikipage" view
 * together with breadcrumb navigation. File responses honour If-Modified-Since. Uploads are stored
 * under a path read from the wikiPagePath cookie and answered with a script that calls the
 * editor's callback. The shared Gson instance reduces every file and page entity to title and
 * fullpath.
 */
package ru.ralvotec.abi.modules.wiki.web;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;
import org.springframework.web.util.UriUtils;
import org.springframework.web.util.WebUtils;

import ru.ralvotec.abi.modules.search.services.SearchService;
import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.wiki.model.WikiFileEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.services.WikiRenderingContext;
import ru.ralvotec.abi.modules.wiki.services.WikiRenderingService;
import ru.ralvotec.abi.modules.wiki.services.WikiService;

@Controller
public class WikiController {
		
    /**
     * Because the adapters are registered for the type hierarchy, subclasses are also written as
     * just {title, fullpath}. The fullpath carries the same prefix that the handlers below strip
     * off, so a file with path "/docs/a.png" is listed as "/wikifiles/docs/a.png".
     */
    private final Gson gson = new GsonBuilder()
    										.registerTypeHierarchyAdapter(WikiFileEntity.class, new JsonObjectSerializer<WikiFileEntity>(
    												(src, jo) -> {
    													jo.addProperty("title", src.getTitle());
    													jo.addProperty("fullpath", "/wikifiles" + src.getPath());
    												})
    										)
    										.registerTypeHierarchyAdapter(WikiPageEntity.class, new JsonObjectSerializer<WikiPageEntity>(
    												(src, jo) -> {
    													jo.addProperty("title", src.getTitle());
    													jo.addProperty("fullpath", "/wiki" + src.getFullPath());
    												})
    										)
    										.create();
    
	@Autowired
	private WikiService wikiService;
	
	@Autowired
	private WikiRenderingService wikiRenderingService;
		
	/**
	 * This service is optional and may be null, so the page handler checks for null before
	 * touching the search index.
	 */
	@Autowired(required = false)
	private SearchService searchService;
	
	@Autowired
	private ServerSecurityService securityService;

	@GetMapping(value = { "/wiki", "/wiki/**" })
	@CrossOrigin("*")
	public ModelAndView handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
				
		ModelAndView mav = new ModelAndView("wiki/wikipage");
		WikiRenderingContext context = new WikiRenderingContext(request, response, wikiService);
		String reftype = request.getParameter("reftype");
		String docId = request.getParameter("docId");
		
		// Проверка ссылок из результатов поиска
		if (searchService != null && "search".equals(reftype) && docId != null && !wikiService.isPageWithIdExists(Integer.valueOf(docId))) {
			// This branch runs only for links coming from search results (reftype=search) whose
			// docId no longer matches a page. It drops the stale document from the "wiki" index
			// and returns 404 without looking up the path.
			searchService.removeDocument("wiki", docId);
			mav.addObject("body", "Похоже, что страница, которую Вы искали, была удалена. Мы постараемся больше не выводить ее в результатах поиска.");
			mav.setStatus(HttpStatus.NOT_FOUND);
			return mav;
		}
		
		String uri = request.getRequestURI();
		String uriPrefix = request.getContextPath() + "/wiki";
		// With context path "/app" and URI "/app/wiki/Docs/Intro%20Page", the path is "/Docs/Intro
		// Page". A bare "/app/wiki" gives the empty path.
		String path = UriUtils.decode(uri.substring(uriPrefix.length()), StandardCharsets.UTF_8);
		
		try {
			WikiPageEntity page = wikiService.getPageByPath(path);

			if (page != null) {
				// The navigation is built from the page's parent paths, and each breadcrumb entry
				// triggers another lookup through getPageByPath.
				mav.addObject("nav", getNavigation(page));
				mav.addObject("body", wikiRenderingService.renderPage(page, context));
			} else {
				mav.setStatus(HttpStatus.NOT_FOUND);		
				String content = "Запрашиваемая Вами страница не существует.";
							
				// Only users with the "m" permission on "workspace.wiki" get the link that offers
				// to create the missing page.
				if (securityService.hasPermissionFor("workspace.wiki", "m")) {
					// The path is HTML-escaped before it goes into both the href and the link
					// text, because the body is emitted as markup.
					String escapedPath = HtmlUtils.htmlEscape(path);
					content += " <a data-wiki-action='create' href='/wiki" + escapedPath + "'>Создать новую страницу [" + escapedPath + "]?</a>";
				}
				
				mav.addObject("body", content);
			}
			
		} catch (AccessDeniedException e) {
			// AccessDeniedException from getPageByPath or from rendering becomes a 403 with a
			// plain message, and no navigation is added.
			mav.addObject("body", "Доступ к запрашиваемой странице запрещен");
			mav.setStatus(HttpStatus.FORBIDDEN);
		}
		
		return mav;
	}
	
	@GetMapping(value = { "/wikifiles/**" })
	public void handleFileRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
				
		final String uri = request.getRequestURI();
		final String uriPrefix = request.getContextPath() + "/wikifiles";
		// URLDecoder also turns "+" into a space, unlike the UriUtils.decode used for pages, so a
		// file named with a literal "+" has to be requested as "%2B".
		final String path = URLDecoder.decode(uri.substring(uriPrefix.length()), StandardCharsets.UTF_8.name());
		final WikiFileEntity entity = wikiService.getFileByPath(path);
		
		if (entity == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// When isChached returns true it has already set 304, so the response goes out with no
		// body and no headers added here.
		if (!isChached(request, response, entity.getModifiedTimestamp().getTime())) {

			response.addDateHeader("Last-Modified", entity.getModifiedTimestamp().getTime());
			// The content type is guessed from the file name's extension in the request path, not
			// from the stored entity.
			response.setContentType(Files.probeContentType(Paths.get(path)));
			response.getOutputStream().write(entity.getData());
		}
	}
	
	@GetMapping(value = { "/wikihelp/getfiles" })
	public void handleHelpFilesRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// The response body is a JSON array of {title, fullpath} objects built by the gson
		// adapters above.
		response.getWriter().write(gson.toJson(wikiService.getFiles()).toString());		
	}
	
	@GetMapping(value = { "/wikihelp/getpages" })
	public void handleHelpPagesRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(gson.toJson(wikiService.getPages()).toString());		
	}
	
	@GetMapping(value = { "/imagegallery" })
	public void handleImagegalleryRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, URISyntaxException {
				
		// Only files whose stored MIME type starts with "image" appear in the gallery.
		java.util.List<WikiFileEntity> images = wikiService.getFiles().stream().filter(wf -> wf.getMimeType().startsWith("image")).collect(Collectors.toList());
		// The template is read from the classpath and must contain an element with class
		// "highslide-gallery". get(0) below relies on that element being present.
		Document doc = Jsoup.parse(this.getClass().getClassLoader().getResourceAsStream("html/gallery.html"), StandardCharsets.UTF_8.name(), "");
		// The CKEditor function number is numeric; strip anything else before embedding it into the script
		doc.head().append("<script type=\"text/javascript\">var ckFunctionNum=" + request.getParameterMap().get("CKEditorFuncNum")[0].replaceAll("[^0-9]", "") + ";</script> ");
		// The template's placeholder content is cleared first, so the list built below is the
		// gallery's only content.
		doc.getElementsByClass("highslide-gallery").empty();
		Element galleryElement = doc.getElementsByClass("highslide-gallery").get(0);
		Element ul = new Element("ul");
		galleryElement.appendChild(ul);
		
		// Each image becomes an li holding a div.thumbwrapper with a clickable thumbnail, a
		// caption and a select button. Every one of these links points to the image's "/wikifiles"
		// URL.
		for (final WikiFileEntity img : images) {
			Element li = new Element("li");
			Element wrapper = new Element("div");
			li.appendChild(wrapper);
			// wrapper start
			wrapper.addClass("thumbwrapper");
			{
				Element aElement = new Element("a");
				aElement.attr("href", "/wikifiles" + img.getPath());
				aElement.attr("class", "highslide");
				aElement.attr("data-local-link", "/wikifiles" + img.getPath());
				aElement.attr("onclick", "return onImageClick(this)");

				Element imgElement = new Element("img");
				imgElement.attr("src", "/wikifiles" + img.getPath());
				imgElement.attr("title", "Кликните, чтобы увеличить");
				imgElement.attr("alt", img.getTitle());
				imgElement.attr("style", "max-height:200px; max-width:200px;");
				aElement.appendChild(imgElement);
				wrapper.appendChild(aElement);

				Element divElement = new Element("div");
				divElement.attr("class", "highslide-caption");
				// The caption joins title, path and modification timestamp with "#" and skips null
				// parts. A file titled "Logo" at "/img/logo.png" therefore yields
				// "Logo#/img/logo.png#" followed by the timestamp.
				divElement.appendText(
						Joiner.on("#").skipNulls().join(img.getTitle(), img.getPath(), img.getModifiedTimestamp()));
				wrapper.appendChild(divElement);

				Element controls = new Element("div");
				controls.attr("class", "controls");
				controls.appendChild(new Element("button").addClass("control-button").attr("data-action", "select")
						.attr("data-local-link", "/wikifiles" + img.getPath()).text("Выбрать"));
				wrapper.appendChild(controls);

			}
			// wrapper end
			ul.appendChild(li);
		}					
						
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(doc.toString());		
	}
	
	@PostMapping(value = { "/upload/files"})
	public void handlePostFileRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// The cast assumes Spring has already wrapped the request as multipart, which this upload
		// endpoint expects.
		StandardMultipartHttpServletRequest mpRequest = (StandardMultipartHttpServletRequest) request;
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		// An empty file map is answered with an error script that has an empty URL, and the status
		// is still 200.
		if (mpRequest.getFileMap().isEmpty()) {			
			response.getWriter().write(makeCKEditorResponse("", "Ошибка загрузки файла", mpRequest.getParameterMap().get("CKEditorFuncNum")[0]));
			return;
		}
		
		Cookie cookie = WebUtils.getCookie(mpRequest, "wikiPagePath");
		// With no cookie the path is "". A cookie "%2FDocs" decodes to "/Docs", so "a.png" is
		// stored at "/Docs/a.png".
		String path = cookie != null && cookie.getValue() != null ? URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8.name()) : "";
		// Only the first file part is stored. Any further parts in the same request are ignored.
		String uploadPartName = mpRequest.getFileNames().next();
		String uploadPath = path + "/" + mpRequest.getFile(uploadPartName).getOriginalFilename() ;
		WikiFileEntity wfe = null;
		
		try {
			// On success, the finally block writes the callback carrying the new file's URL. On an
			// exception, wfe stays null, so only the catch block's error script is written.
			wfe = wikiService.createFile(uploadPath, mpRequest.getFile(uploadPartName).getOriginalFilename(), mpRequest.getFile(uploadPartName).getBytes());
		} catch (Exception e) {
			response.getWriter().write(makeCKEditorResponse("", "Ошибка загрузки файла: " + e.getMessage(), mpRequest.getParameterMap().get("CKEditorFuncNum")[0]));
			return;
		} finally {
			if (wfe != null) {
				response.getWriter().write(makeCKEditorResponse("/wikifiles" + uploadPath, null, mpRequest.getParameterMap().get("CKEditorFuncNum")[0]));
			}
		}
		
	}
	
	private boolean isChached(HttpServletRequest request, HttpServletResponse response, long checkDate) {
		
		// getDateHeader returns -1 when the header is absent, which always means the content is
		// sent.
		final long modifiedSinceDate = request.getDateHeader("If-Modified-Since");
		
		// HTTP dates have whole-second precision, so differences under 1000 ms count as unchanged.
		// Modified at 10:00:00.750 with a header of 10:00:00 gives 750, so the response is 304. A
		// header later than the modification time gives a negative difference and also yields 304.
		if (modifiedSinceDate != -1 && (checkDate - modifiedSinceDate < 1000)) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		}
		return false;
	}
	
	private String makeCKEditorResponse (String path, String errorMessage, String funcNum) {
		// The function number is reduced to digits, and the path and error text are
		// JavaScript-escaped before being placed inside the quoted arguments. A null or empty
		// error is sent as "".
		return new StringBuilder()
				.append("<script type=\"text/javascript\">window.parent.CKEDITOR.tools.callFunction(\"").append(funcNum.replaceAll("[^0-9]", "")).append("\", \"")
				.append(JavaScriptUtils.javaScriptEscape(normalizePath(path)))
				.append("\", \"")
				.append(Strings.isNullOrEmpty(errorMessage) ? "" : JavaScriptUtils.javaScriptEscape(errorMessage))
				.append("\");")
				.append("</script>")
		.toString();
	}
	
	private String normalizePath(String input) {
		// Doubled slashes come from a cookie path that ends in "/". Path "/" gives upload path
		// "//a.png", and "/wikifiles//a.png" becomes "/wikifiles/a.png".
		return input.replaceAll("//", "/").replaceAll("/", "\\/");
	}
	
	private String getNavigation (WikiPageEntity page) {
		
		java.util.List<String> paths = new ArrayList<>();
		String parentPagePath = page.getParentPagePath();
		
		// Each pass inserts the current parent at the front and cuts it at its last '/'. Parent
		// "/A/B" yields ["/A", "/A/B"], and the loop stops when the cut leaves "".
		while(!Strings.isNullOrEmpty(parentPagePath)) {
			paths.add(0, parentPagePath);
			parentPagePath = parentPagePath.substring(0, parentPagePath.lastIndexOf('/'));
		}

		if (securityService.isAuthenticated()) {
			// Authenticated users get the home entry "" in front, which renders as the home icon.
			paths.add(0, "");
		}

		StringBuilder sb = new StringBuilder();
		
		for (final String path : paths) { 
			WikiPageEntity wikiPageEntity = wikiService.getPageByPath(path);
			sb.append("<a href='/wiki");
			
			if (Strings.isNullOrEmpty(path)) {
				// Home page
				sb.append("'>").append("<span class='fa fa-home'></span>");
			} else {
				// Not home page
				sb.append(HtmlUtils.htmlEscape(path)).append("'>").append(HtmlUtils.htmlEscape(wikiPageEntity != null ? wikiPageEntity.getTitle() : WikiPageEntity.getNameFromFullPath(path)));
			}
			
			sb.append("</a>");
			sb.append("<span class='fa'>/</span>");
		}
					
		// The current page closes the trail as unlinked text after the last "/" separator.
		sb.append("<span class='pageTitle'>" + HtmlUtils.htmlEscape(page.getTitle()) + "</span>");
		 
		return sb.toString();
	}
		
	/**
	 * This class adapts a BiConsumer into a Gson serializer: it creates an empty JsonObject and
	 * lets the lambda fill in only the fields it wants.
	 */
	private static final class JsonObjectSerializer<T> implements JsonSerializer<T> {
		
		private final BiConsumer<T, JsonObject> mapper;
		
		JsonObjectSerializer(BiConsumer<T, JsonObject> mapper) {
			this.mapper = mapper;
		}

		@Override
		public JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
			// A null source becomes a null element rather than an empty object.
			if (src == null) {
				return null;
			}
			JsonObject result = new JsonObject();
			mapper.accept(src, result);
			return result;
		}
	}
}
