/*
 * Header site item that shows the current configuration name as an HTML label after a slash. The
 * label starts empty and is filled when the workspace fires its initialized event, using
 * attributes from the user's security details.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.WidgetComponent;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;

public class StimateConfigNameSiteItem extends ComponentSiteItem {

	private HTML configNameHtml;

	public StimateConfigNameSiteItem() {
		super("stimate.common.configName", "Название текущей конфифгурации");
		configNameHtml = new HTML();
		setComponent(new WidgetComponent(configNameHtml));

		// This event is the only path that fills the label, so it stays empty until the workspace
		// reports initialization.
		Application.addHandler(WorkspaceInitializedEvent.TYPE, new WorkspaceInitializedEvent.Handler() {
			@Override
			public void onEvent(WorkspaceInitializedEvent event) {
				onWorkspaceInitialized();
			}
		});
	}

	private void onWorkspaceInitialized() {
		WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();
		// The name recorded at login wins; stimate.configName is the fallback when it is null or
		// empty.
		String configName = details.getAttribute("stimate.loginConfigName");
		if (Strings.isNullOrEmpty(configName))
			configName = details.getAttribute("stimate.configName");
		// With no name at all, the label shows only the slash and a non-breaking space.
		if (!Strings.isNullOrEmpty(configName)) {
			// Drops the last dot suffix: "main.cfg" becomes "main" and "a.b.c" becomes "a.b";
			// because idx must be above 0, a name like ".cfg" is kept whole.
			int idx = configName.lastIndexOf(".");
			if (idx > 0)
				configName = configName.substring(0, idx);
		} else
			configName = "";
		// Spaces become non-breaking so the label never wraps, e.g. "My Cfg" renders as
		// "/&nbsp;My&nbsp;Cfg".
		String labelText = "/&nbsp;" + SafeHtmlUtils.htmlEscape(configName).replace(" ", "&nbsp;");
		configNameHtml.setHTML(labelText);
	}

}
