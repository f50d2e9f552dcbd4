/*
 * Client entry point for the reports module: on initialization it registers a factory under a
 * fixed view identifier, so that the shared view register can build a ReportView from a
 * configuration's section.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client;

import com.google.gwt.user.client.ui.Widget;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.ReportView;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class ReportsClientModule extends BaseModule {

	public String getId() {
		return "stimate.reports";
	}

	public void initialize() {
		StimateViewRegister.register("{B357E5B2-137F-4253-BBEF-E5CFD697E362}",
				cfg -> createView(cfg));
	}

	private static Widget createView(StimateViewRegister.StimateViewConfig cfg) {
		// Uses the section-only constructor, with no report type, unlike ReportSiteItem.
		return new ReportView(cfg.getSection());
	}
}
