/*
 * Supplies GXT's theme-wide styles from a bundle that merges the base GXT theme stylesheet with
 * AbiTheme.css, and exposes three colour values from it. The constructor builds the bundle, keeps
 * its style and injects it, so style() and the colour getters all read that one injected resource.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.core.client.resources.StyleInjectorHelper;
import com.sencha.gxt.core.client.resources.ThemeStyles;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Baseline appearance of the Abi theme.
 * 
 *         {@link ThemeStyles}
 */
public class AbiThemeAppearance implements ThemeStyles.ThemeAppearance {
	private Bundle bundle;
	private AbiStyles style;

	@Override
	public AbiStyles style() {
		return style;
	}

	public AbiThemeAppearance() {
		this.bundle = GWT.create(Bundle.class);
		this.style = bundle.css();
		StyleInjectorHelper.ensureInjected(style, true);
	}

	public String borderColor() {
		return style.borderColor();
	}

	public String borderColorLight() {
		return style.borderColorLight();
	}

	public String backgroundColorLight() {
		return style.backgroundColorLight();
	}

	interface Bundle extends ClientBundle, AbiCommonResources {
		/**
		 * Later files in the list override earlier ones, so AbiTheme.css rules win over those in
		 * BaseTheme.css.
		 */
		@Source({ "com/sencha/gxt/theme/base/client/BaseTheme.css", "AbiTheme.css" }) AbiStyles css();
	}

	interface AbiStyles extends ThemeStyles.Styles {
		String borderColor();
		String borderColorLight();
		String backgroundColorLight();
	}

}
