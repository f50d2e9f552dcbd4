/*
 * Workspace site item whose component is a ReportView built from the given section and report
 * type.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client;

import ru.ralvotec.abi.gateway.common.model.ReportType;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.ReportView;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class ReportSiteItem extends ComponentSiteItem {

	public ReportSiteItem(final String id, final String title, final ReportType repType, final Section section) {
		super(id, new ReportView(section, repType), title);
	}

	@Override
	public ReportView getComponent() {
		// The cast relies on the constructor having handed a ReportView to the superclass.
		return (ReportView) super.getComponent();
	}

	/**
	 * Activation needs no extra work here.
	 */
	public void onActivated(SiteHost siteHost) {
	}
}
