/*
 * Splits a distinguished name into trimmed parts at commas and semicolons that are neither escaped
 * nor inside double quotes; backslash escapes and quotes stay in the parts.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import java.util.Vector;

/**
 * Разбиение отличительного имени на части "тип=значение" по запятым вне кавычек и экранирования.
 */
public class SplitDirectName {

	private SplitDirectName() {
	}

	public static Vector splitName(String name) {
		Vector parts = new Vector(0);
		StringBuffer part = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\\' && i + 1 < name.length()) {
				part.append(c).append(name.charAt(++i));
			}
			else if (c == '"') {
				quoted = !quoted;
				part.append(c);
			}
			else if ((c == ',' || c == ';') && !quoted) {
				parts.add(part.toString().trim());
				part.setLength(0);
			}
			else {
				part.append(c);
			}
		}
		// Only a final empty part is dropped: "a,,b" yields "a", "" and "b", but "a," yields just
		// "a".
		if (part.toString().trim().length() != 0)
			parts.add(part.toString().trim());
		return parts;
	}
}
