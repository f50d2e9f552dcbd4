/*
 * Converts between three colour forms: named presets, Delphi-style integers with red in the low
 * byte, and "#RRGGBB" HTML strings. The static block builds an ordered number-to-name table and
 * its inverse, so lookups work both ways. The R/G/B getters parse hex pairs out of an HTML string,
 * and toDelphiColor and toHtmlColor rebuild the other two forms from components. Delphi-to-HTML
 * conversion is delegated to ColorDelphiUtils.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;

public class ColorUtils {
	
	public final static Map<Integer, String> DEFAULT_COLORS_NAMES;
	public final static Map<String, Integer> DEFAULT_COLORS_NAMES_TO_COLOR;

	static {

		// LinkedHashMap keeps insertion order, so callers iterating DEFAULT_COLORS_NAMES see the
		// colours in the listed order.
		LinkedHashMap<Integer, String> colorsNames = new LinkedHashMap<>();
		colorsNames.put(0, "Черный");
		colorsNames.put(128, "Бордовый");
		colorsNames.put(32768, "Зеленый");
		colorsNames.put(32896, "Коричневый");
		colorsNames.put(8388608, "Темно-синий");
		colorsNames.put(8388736, "Пурпурный");
		colorsNames.put(8421376, "Темно-зеленый");
		colorsNames.put(8421504, "Серый");
		colorsNames.put(12632256, "Светло-серый");
		colorsNames.put(255, "Красный");
		colorsNames.put(65280, "Светло-зеленый");
		colorsNames.put(65535, "Желтый");
		colorsNames.put(16711680, "Голубой");
		colorsNames.put(16711935, "Фиолетовый");
		colorsNames.put(16776960, "Светло-голубой");
		colorsNames.put(16777215, "Белый");
		colorsNames.put(14811135, "Подсказка");
		DEFAULT_COLORS_NAMES = Collections.unmodifiableMap(colorsNames);
		// The inverse is built by swapping key and value, which needs every name to be distinct,
		// since toMap throws on a duplicate key; the resulting map keeps no particular order.
		DEFAULT_COLORS_NAMES_TO_COLOR = Collections.unmodifiableMap(DEFAULT_COLORS_NAMES.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)));
	}

	/**
	 * Returns null for a name not in the table; the match is exact and case-sensitive.
	 */
	public static Integer getDelphiColorByName(String colorName) {
		return DEFAULT_COLORS_NAMES_TO_COLOR.get(colorName);
	}

	public static String getDelphiColorName(Integer delphiColor) {
		return DEFAULT_COLORS_NAMES.get(delphiColor);
	}

	public static int getRValue(String htmlColor) throws IllegalArgumentException {
		// Only a seven-character string containing "#" is accepted; for "#1A2B3C" the pair "1A"
		// gives 26. Non-hex characters make parseInt throw NumberFormatException, itself an
		// IllegalArgumentException.
		if (htmlColor.contains("#") && htmlColor.length() == 7) {
			return Integer.parseInt(htmlColor.substring(1, 3), 16);
		} else
			throw new IllegalArgumentException();
	}

	public static int getGValue(String htmlColor) throws IllegalArgumentException {
		if (htmlColor.contains("#") && htmlColor.length() == 7) {
			return Integer.parseInt(htmlColor.substring(3, 5), 16);
		} else
			throw new IllegalArgumentException();
	}

	public static int getBValue(String htmlColor) throws IllegalArgumentException {
		if (htmlColor.contains("#") && htmlColor.length() == 7) {
			return Integer.parseInt(htmlColor.substring(5, 7), 16);
		} else
			throw new IllegalArgumentException();
	}

	public static String toHtmlColor(int r, int g, int b) throws IllegalArgumentException {
		Preconditions.checkArgument(r <= 255);
		Preconditions.checkArgument(g <= 255);
		Preconditions.checkArgument(b <= 255);
		return "#" + toHex(r) + toHex(g) + toHex(b);
	}

	private static String toHex(int v) {
		Preconditions.checkArgument(v <= 255);
		String hexString = Integer.toHexString(v);
		// Pads single-digit values so each component takes two characters: 10 gives "0a", 171
		// gives "ab"; the hex digits come out lower case.
		return v <= 15 ? "0" + hexString : hexString;
	}

	public static int toDelphiColor(int r, int g, int b) throws IllegalArgumentException {
		Preconditions.checkArgument(r <= 255);
		Preconditions.checkArgument(g <= 255);
		Preconditions.checkArgument(b <= 255);
		// Red fills the low byte, green the next and blue the third: r=1, g=2, b=3 gives 1 + 512 +
		// 196608 = 197121.
		return r + (g << 8) + (b << 16);
	}

	public static String delphiColorToHtmlColor(Integer delphiColor) throws IllegalArgumentException {
		return ColorDelphiUtils.getHexColor(delphiColor);
	}

	public static Integer htmlColorToDelphiColor(String htmlColor) throws IllegalArgumentException {
		return ColorUtils.toDelphiColor(getRValue(htmlColor), getGValue(htmlColor), getBValue(htmlColor));
	}

	/** Представление цвета в виде строки "R:G:B" с десятичными компонентами */
	public static String getRGBStringRepresentation(int delphiColor) throws IllegalArgumentException {
		// The hex string is parsed back with the same getters, so this throws
		// IllegalArgumentException unless ColorDelphiUtils returns a seven-character form
		// containing "#".
		String htmlColor = ColorDelphiUtils.getHexColor(delphiColor);
		return getRValue(htmlColor) + ":" + getGValue(htmlColor) + ":" + getBValue(htmlColor);
	}
}
