package ru.ralvotec.abi.gateway.impl.com.util;

import java.util.regex.Pattern;

/**
 * Recognises GUID strings such as "{E39CC90D-5F17-4FDF-883E-E75DEA69BE60}".
 */
public final class GuidUtils {

	private static final String DIGITS = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
	private static final Pattern GUID = Pattern.compile("\\{" + DIGITS + "\\}|" + DIGITS);

	private GuidUtils() {
	}

	/**
	 * True for a GUID with or without braces; false for null and any other text.
	 */
	public static boolean isGuid(String value) {
		return value != null && GUID.matcher(value).matches();
	}
}
