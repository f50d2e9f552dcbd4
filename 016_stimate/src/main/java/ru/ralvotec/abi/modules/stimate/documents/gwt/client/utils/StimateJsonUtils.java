/*
 * Parses a loose key/value notation, optionally prefixed with "stmjson:" and wrapped in braces,
 * into a map whose keys ignore case. A single character scan tracks the brace depth. At depth
 * zero, ':' or '=' ends a key and ',' ends a value; inside a nested block, characters are kept as
 * they are and later parsed again through parseHref. Plain values have their surrounding double
 * quotes removed and are URL-decoded.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.http.client.URL;

import java.util.Map;
import java.util.TreeMap;

import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;

@SuppressWarnings("unused")
public class StimateJsonUtils {
	private static final String STMJSON = "stmjson:";

	public static boolean isStimateJson(String href) {
		return !Strings.isNullOrEmpty(href) && (href.trim()).startsWith(STMJSON);
	}

	public static Map<String, Object> parseHref(String stmjsonHref) {
		String stmjson = new String(stmjsonHref).trim();
		if (isStimateJson(stmjson)) {
			// The prefix contains no regex metacharacters, so replaceFirst removes it literally.
			stmjson = stmjson.replaceFirst(STMJSON, "");
		}
		return internalParseHref(stmjson);
	}

	/**
	 * A leading quote and a trailing quote are stripped independently before decoding, so
	 * "\"a%20b\"" becomes "a b", and a value with only an opening quote loses just that quote.
	 */
	private static String clearValue(String tmp) {
		return URL.decode(tmp.startsWith("\"")
				? tmp.endsWith("\"") ? tmp.substring(1, tmp.length() - 1) : tmp.substring(1)
				: tmp.endsWith("\"") ? tmp.substring(0, tmp.length() - 1) : tmp);
	}

	private static Map<String, Object> internalParseHref(String stmjson) {
		// Because the comparator ignores case, "Name" and "name" map to the same entry, and the
		// later value replaces the earlier one.
		Map<String, Object> map = new TreeMap<>(new CaseInsensitiveStringComparator());
		// The outer braces are removed only when both are present.
		if (stmjson.startsWith("{") && stmjson.endsWith("}")) {
			stmjson = stmjson.substring(1, stmjson.length() - 1);
		}
		char ca[] = stmjson.toCharArray();
		String key = null;
		int deep = 0;
		String tmp = "";
		// Example: "{a:1,b:{c:\"x\"}}" gives a→"1" and b→{c→"x"}. The brace after "b:" raises the
		// depth to 1, the final brace lowers it again, and the whole "{c:\"x\"}" is parsed
		// recursively.
		for (int i = 0; i < ca.length; ++i) {
			switch (ca[i]) {
				case '=':
				case ':':
					if (0 == deep) {
						key = tmp;
						tmp = "";
					} else {
						tmp += ca[i];
					}
					break;
				case '{':
					// Depth rises only when a brace directly follows a key separator, that is,
					// when the value itself begins a nested block.
					if (ca[i - 1] == ':' || ca[i - 1] == '=') {
						++deep;
					}
					tmp += ca[i];
					break;
				case '}':
					// A closing brace lowers depth only at the end of input or right before a
					// comma or another closing brace, so braces inside a value do not end the
					// nesting.
					if (i == ca.length - 1 || ca[i + 1] == ',' || ca[i + 1] == '}') {
						if (deep > 0) {
							--deep;
						}
					}
					tmp += ca[i];
					break;
				case ',':
					if (0 == deep) {
						// A value that starts with a brace becomes a nested map; parseHref strips
						// its braces and parses its contents.
						map.put(key, tmp.startsWith("{") ? parseHref(tmp) : clearValue(tmp));
						tmp = "";
						key = null;
					} else {
						tmp += ca[i];
					}
					break;
				default:
					tmp += ca[i];
					break;
			}
		}
		// The last pair has no trailing comma, so it is stored here; text left over with no key
		// before it is dropped.
		if (key != null) {
			map.put(key, tmp.startsWith("{") ? parseHref(tmp) : clearValue(tmp));
		}
		return map;
	}

	private StimateJsonUtils() {
	}
}
