/*
 * Generates CSS classes at run time. Each method injects a rule the first time it sees a key,
 * remembers the generated class name in a static map, and returns the cached name on later calls.
 */
package ru.ralvotec.abi.common.gwt.client.util;

import com.google.gwt.dom.client.StyleInjector;
import com.sencha.gxt.core.shared.FastMap;

public class StyleUtils {

	static FastMap<String> customColorStyles = new FastMap<String>();
	static FastMap<String> customBackgroundColorStyles = new FastMap<String>();
	static FastMap<String> customColumnHoverStyles = new FastMap<String>();

	/*
	 * утилитный класс
	 */
	private StyleUtils() {}

	/**
	 * Example: "#ff0000" gives class customColor_ff0000 with rule color:#ff0000; substring(1)
	 * drops the first character, expected to be '#'.
	 */
	public static String injectColorStyle(String color) {
		if (!customColorStyles.containsKey(color)) {
			String customStyleName = "customColor_" + color.substring(1);
			StyleInjector.inject("." + customStyleName + "{color:" + color + ";}");
			customColorStyles.put(color, customStyleName);
			return customStyleName;
		} else {
			return customColorStyles.get(color);
		}
	}

	public static String injectBackgroundColorStyle(String backgroundColor) {
		if (!customBackgroundColorStyles.containsKey(backgroundColor)) {
			String customStyleName = "customBackgroundColor_" + backgroundColor.substring(1);
			StyleInjector.inject("." + customStyleName + "{background-color:" + backgroundColor + ";}");
			customBackgroundColorStyles.put(backgroundColor, customStyleName);
			return customStyleName;
		} else {
			return customBackgroundColorStyles.get(backgroundColor);
		}
	}

	/**
	 * Cached by index alone: for index 3 the class is columnHover_3, colouring cells whose
	 * cellindex attribute is "3". A later call with the same index and another color returns the
	 * first class unchanged.
	 */
	public static String injectColumnHoverStyle(int index, String backgroundColor) {
		String indexString = String.valueOf(index);
		if (!customColumnHoverStyles.containsKey(indexString)) {
			String customStyleName = "columnHover_" + indexString;
			StyleInjector.inject("." + customStyleName + " td[cellindex =\"" + indexString + "\"] {background-color:" + backgroundColor + ";}");
			customColumnHoverStyles.put(indexString, customStyleName);
			return customStyleName;
		} else {
			return customColumnHoverStyles.get(indexString);
		}
	}
}
