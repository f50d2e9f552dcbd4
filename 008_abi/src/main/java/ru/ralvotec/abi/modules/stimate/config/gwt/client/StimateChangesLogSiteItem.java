/*
 * Closable workspace tab with the table icon that hosts a change-log view built with the same id
 * as the tab.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client;

import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.StimateChangesLogView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.StimateDocumentsImages;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;

public class StimateChangesLogSiteItem extends ComponentSiteItem {

	public StimateChangesLogSiteItem(String id, String title) {
		super(id, new StimateChangesLogView(id), title);
		setClosable(true);
		setIcon(StimateDocumentsImages.INSTANCE.table());
	}
}
