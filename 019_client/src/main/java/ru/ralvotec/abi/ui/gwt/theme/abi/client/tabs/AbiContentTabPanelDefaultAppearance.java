/*
 * Content tab panel look: it keeps all tab behaviour of AbiTabPanelDefaultAppearance and swaps in
 * a bundle whose style adds AbiContentTabPanel.css after the base and Abi tab panel stylesheets.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs;

import com.google.gwt.core.client.GWT;

import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.AbiContentTabPanelAppearance;

public class AbiContentTabPanelDefaultAppearance extends AbiTabPanelDefaultAppearance implements AbiContentTabPanelAppearance{
	public interface AbiPlainTabPanelResources extends AbiTabPanelResources {
		/**
		 * The stylesheets are concatenated in the listed order, so content panel rules come last
		 * and win on equal specificity.
		 */
		@Override
		@Source({"com/sencha/gxt/theme/base/client/tabs/TabPanel.css", "AbiTabPanel.css", "AbiContentTabPanel.css"})
		AbiContentTabPanelStyle style();
	}

	public AbiContentTabPanelDefaultAppearance() {
		super(GWT.<AbiPlainTabPanelResources> create(AbiPlainTabPanelResources.class),
				GWT.<Template> create(Template.class), GWT.<ItemTemplate> create(ItemTemplate.class));
	}

}
