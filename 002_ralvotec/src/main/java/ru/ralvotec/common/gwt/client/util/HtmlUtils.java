/*
 * Strips HTML with regular expressions. sanitize deletes script, iframe, object and embed blocks
 * with their content, and also on-event attributes inside tags. htmlToPlainText then removes every
 * remaining tag and leaves only the text.
 */
package ru.ralvotec.common.gwt.client.util;

import com.google.common.base.Strings;
import com.google.gwt.regexp.shared.RegExp;

public class HtmlUtils {
	private static final RegExp scriptRe = RegExp.compile("<script[^>]*?>[\\s\\S]*?</script>", "img");
	private static final RegExp iframeRe = RegExp.compile("<iframe[^>]*?>[\\s\\S]*?</iframe>", "img");
	private static final RegExp objectRe = RegExp.compile("<object[^>]*?>[\\s\\S]*?</object>", "img");
	private static final RegExp embedRe = RegExp.compile("<embed[^>]*?>[\\s\\S]*?</embed>", "img");
	/**
	 * The lookahead requires that no '<' comes before the next '>', so it matches only attribute
	 * text inside a tag, not words such as "onclick=" in body text.
	 */
	private static final RegExp handlerRe = RegExp.compile("[\\s/]+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)(?=[^<]*>)", "img");
	private static final RegExp tagRe = RegExp.compile("<[^>]+?>", "img");

	private static RegExp[] blacklistedRe = new RegExp[] {
		scriptRe,
		iframeRe,
		objectRe,
		embedRe,
		handlerRe
	};

	public static String htmlToPlainText(String html) {
		if (Strings.isNullOrEmpty(html))
			return html;

		html = sanitize(html);

		// This runs after sanitize, so text inside removed blocks does not survive as plain text
		// once their tags are gone.
		html = tagRe.replace(html, "");
		return html;
	}

	public static String sanitize(String html) {
		if (Strings.isNullOrEmpty(html))
			return html;

		for (RegExp re : blacklistedRe) {
			html = re.replace(html, "");
		}

		return html;
	}

}
