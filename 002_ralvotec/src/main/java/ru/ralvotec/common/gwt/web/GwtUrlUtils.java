package ru.ralvotec.common.gwt.web;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GwtUrlUtils {

	private static final Logger log = LoggerFactory.getLogger(GwtUrlUtils.class);

	private GwtUrlUtils() {
	}

	private static final String PARAM_GWT_CODESVR = "gwt.codesvr";

	/**
	 * Если исходный запрос содержит параметр gwt.codesvr (DevMode), а переданный URL
	 * его не содержит, добавляет этот параметр с тем же значением к URL.
	 * 
	 * @param request исходный запрос
	 * @param url URL для преобразования
	 * @return String
	 */
	public static String fixDevModeUrl(HttpServletRequest request, String url) {
		Preconditions.checkNotNull(url);

		String gwtCodesvr = request.getParameter(PARAM_GWT_CODESVR);
		// The check is a plain substring match, so any occurrence of the name anywhere in the URL,
		// even inside another value, suppresses the append.
		if (gwtCodesvr != null && !url.contains(PARAM_GWT_CODESVR)) {
			log.debug("Исходный запрос содержит параметр {}. Преобразование URL страницы логина [{}]...", PARAM_GWT_CODESVR, url);
			// Параметр добавляется к уже существующей строке запроса или начинает новую.
			if (url.contains("?"))
				url += "&" + PARAM_GWT_CODESVR + "=" + gwtCodesvr;
			else
				url += "?" + PARAM_GWT_CODESVR + "=" + gwtCodesvr;

			log.debug("Адаптированный URL страницы логина [{}]...", url);
		}

		return url;
	}

	public static String extractModuleName(String moduleBaseUrl) {
		if (moduleBaseUrl.endsWith("/"))
			moduleBaseUrl = moduleBaseUrl.substring(0, moduleBaseUrl.length() - 1);
		final int lastSlashIdx = moduleBaseUrl.lastIndexOf('/');
		return moduleBaseUrl.substring(lastSlashIdx + 1);
	}

	/**
	 * Является ли запрос GWT RPC запросом.
	 */
	public static boolean isGwtRpcRequest(HttpServletRequest request) {
		Preconditions.checkNotNull(request);

		// All four conditions must hold: POST, a content type starting with text/x-gwt-rpc
		// (case-insensitive), and a non-empty X-GWT-Permutation header.
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			return false;
		}

		final String contentType = request.getContentType();
		if (contentType == null) {
			return false;
		}

		final String contentTypeLower = contentType.toLowerCase();
		if (!contentTypeLower.startsWith("text/x-gwt-rpc")) {
			return false;
		}

		final String strongName = request.getHeader("X-GWT-Permutation");
		if (Strings.isNullOrEmpty(strongName)) {
			return false;
		}

		return true;
	}
}
