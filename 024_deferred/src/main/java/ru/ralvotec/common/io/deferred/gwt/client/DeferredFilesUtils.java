/*
 * Client helpers that turn the deferred-files servlet's text reply into an id and build URLs to
 * fetch that file. download opens the absolute URL in the parent frame, and the URL builders add
 * the shared query parameter names.
 */
package ru.ralvotec.common.io.deferred.gwt.client;

import static ru.ralvotec.common.io.deferred.shared.DeferredFilesConstants.DEFERRED_FILES_PATH;
import static ru.ralvotec.common.io.deferred.shared.DeferredFilesConstants.DOWNLOADABLE_PARAMETER_NAME;
import static ru.ralvotec.common.io.deferred.shared.DeferredFilesConstants.REMOVE_PARAMETER_NAME;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

public class DeferredFilesUtils {
	
	private DeferredFilesUtils() {
	}
	
	public static void download(String deferredId) {
		Window.open(getUrl(deferredId), "_parent", "");
	}
	
	public static String extractDeferredId(String response) {
		
		if (response.startsWith("<pre")) { //Strip a <pre> wrapper around the response text
			// Removes an opening tag along with any attributes, e.g. <pre style="x">OK:42</pre>
			// becomes OK:42 before the prefix checks below.
			response = response.replaceAll("<pre[^>]*?>", "");
			response = response.replaceAll("</pre>", "");
		}
		
		// ERROR: is tested before OK:. Both checks are case-sensitive and need the prefix at the
		// very start, so leading whitespace falls through to the unknown-response exception.
		if (response.startsWith("ERROR:")) {
			throw new DeferredFileResponseErrorException(response.substring("ERROR:".length()));
		}
		if (response.startsWith("OK:")) {
			return response.substring("OK:".length());
		}
		
		throw new DeferredFileUnknownResponseException("Unknown DeferredFiles servlet response: \n" + response);
	}

	
	public static String getUrl(String deferredId) {
		return GWT.getHostPageBaseURL() + DEFERRED_FILES_PATH + "/" + deferredId;
	}
	
	/**
	 * Adds remove=true only when remove is set, so passing false gives the same URL as the
	 * one-argument overload, with no query string.
	 */
	public static String getUrl(String deferredId, boolean remove) {
		StringBuilder sb = new StringBuilder(getUrl(deferredId));
		if (remove) {
			sb.append("?").append(REMOVE_PARAMETER_NAME).append("=").append(String.valueOf(remove));
		}
		return sb.toString();
	}
	
	/**
	 * Unlike getUrl, adds no host page base and always writes both flags, e.g. id 7, false, true
	 * gives deferredFiles/7?remove=false&downloadable=true.
	 */
	public static String getRelativeUrl(String deferredId, boolean remove, boolean downloadable) {
		StringBuilder sb = new StringBuilder();
		sb.append(DEFERRED_FILES_PATH).append("/").append(deferredId);
		sb.append("?");
		sb.append(REMOVE_PARAMETER_NAME).append("=").append(String.valueOf(remove));
		sb.append("&");
		sb.append(DOWNLOADABLE_PARAMETER_NAME).append("=").append(String.valueOf(downloadable));
		return sb.toString();
	}
}
