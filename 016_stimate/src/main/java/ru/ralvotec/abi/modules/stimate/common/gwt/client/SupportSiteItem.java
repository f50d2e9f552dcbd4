package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateSupportDialog;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;

/**
 * Main menu item with a button that opens the support requests dialog.
 */
public class SupportSiteItem extends ToolBarSiteItem {

	private final TextButton supportButton = new TextButton("Поддержка", this::onSupportClicked);

	public SupportSiteItem() {
		super("stimateSupportBar", "Служба поддержки");
		supportButton.setToolTip("Заявка в службу поддержки");
	}

	@Override
	public void onAttached(SiteHost siteHost) {
		super.onAttached(siteHost);
		// The toolbar of the host exists only once the item is attached.
		getToolBar().add(supportButton);
	}

	private void onSupportClicked(SelectEvent e) {
		new StimateSupportDialog().show();
	}
}
