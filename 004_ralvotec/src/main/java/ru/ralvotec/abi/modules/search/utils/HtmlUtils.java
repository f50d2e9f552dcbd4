/*
 * Converts an HTML string to plain text by parsing it with Jsoup and formatting it through one
 * shared HtmlToPlainText instance; null or empty input comes back unchanged.
 */
package ru.ralvotec.abi.modules.search.utils;

import com.google.common.base.Strings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class HtmlUtils {

    private static final HtmlToPlainText formatter = new HtmlToPlainText();

    public static String htmlToPlainText(String html) {
        if (Strings.isNullOrEmpty(html))
            return html;
        Document document = Jsoup.parse(html);
        return formatter.getPlainText(document);
    }

}
