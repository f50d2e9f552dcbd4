/*
 * Bundles the workspace stylesheet and six button images for GWT, behind one shared instance.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public interface AbiWorkspaceResources extends AbiCommonResources {

	public static final AbiWorkspaceResources INSTANCE = GWT.create(AbiWorkspaceResources.class);
	/**
	 * Evaluating this array injects the stylesheet as soon as the interface is initialised; the
	 * array only holds the injection result.
	 */
	public static final boolean[] _injected = { INSTANCE.css().ensureInjected() };

	@ClientBundle.Source("AbiWorkspaceStyles.css")
	public AbiWorkspaceStyles css();

	ImageResource twitter();

	ImageResource twitterOver();

	ImageResource facebook();

	ImageResource facebookOver();

	ImageResource vk();

	ImageResource vkOver();

	/**
	 * Each class name here must match a selector in AbiWorkspaceStyles.css.
	 */
	interface AbiWorkspaceStyles extends CssResource {
		String mainMenuSite();

		String borderLeft();

		String twitterButton();

		String twitterButtonOver();

		String facebookButton();

		String facebookButtonOver();

		String vkButton();

		String vkButtonOver();

	}

}
