/*
 * Converts between Date values and text with a GWT DateTimeFormat, and gives back a
 * caller-supplied default when the input is null, empty or cannot be parsed. The reformat methods
 * parse with one format and then format with another, optionally in a given time zone.
 */
package ru.ralvotec.common.gwt.client.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.TimeZone;

import java.util.Date;

public final class FormatUtils {
	private FormatUtils() {

	}

	public static String format(DateTimeFormat f, Date d, String dv) {
		return format(f, d, dv, null);
	}

	public static String format(DateTimeFormat f, Date d, String dv, TimeZone tz) {
		Preconditions.checkNotNull(f);
		// A null date returns dv and never calls the format.
		return d == null ? dv : f.format(d, tz);
	}

	public static String format(DateTimeFormat f, Date d) {
		return format(f, d, null);
	}

	public static Date parse(DateTimeFormat f, String s, Date dv) {
		Preconditions.checkNotNull(f);

		if (Strings.isNullOrEmpty(s))
			return dv;

		try {
			return f.parse(s);
		} catch (IllegalArgumentException x) {
			return dv;
		}
	}

	public static Date parse(DateTimeFormat f, String s) {
		return parse(f, s, null);
	}

	public static String reformat(DateTimeFormat fSrc, DateTimeFormat fDest, String s) {
		return reformat(fSrc, fDest, s, null);
	}

	public static String reformat(DateTimeFormat fSrc, DateTimeFormat fDest, String s, TimeZone tz) {
		Preconditions.checkNotNull(fSrc);
		Preconditions.checkNotNull(fDest);
		Date d = parse(fSrc, s);
		// When parsing fails, the input comes back exactly as given, not as null.
		return d != null ? format(fDest, d, null, tz) : s;
	}
}
