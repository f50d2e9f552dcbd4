/*
 * Supplies the content for a modal dialog identified by the class id from getClsId. getView builds
 * a single-page report from the dialog parameters viewIdent, content, module and an optional name.
 * It shows the report in a StimateReportsTabPanel whose load methods do nothing, so the panel
 * displays only the content set here. The result is wrapped in a container tagged with the same
 * class id.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.ExecuteModalDialogView;

public class ExecuteModalDialogReport implements ExecuteModalDialogView {

	@Override
	public String getClsId() {
		return "{408E20A3-4BE3-4DCD-98BD-2613A8968783}";
	}

	@Override
	public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
		StimateReportsTabPanel reportsTabPanel = new StimateReportsTabPanel() {

			@Override
			public void loadPageContent(String id, String pageId, BaseAsyncCallback<Page> callback) {
			}

			@Override
			public void loadMultipageContent(BaseAsyncCallback<?> callback) {
			}
		};
		
		ReportMultiPage multiPage = new ReportMultiPage();
		// viewIdent, content and module must be present; a missing key makes params.get return
		// null and the asString call fail.
		multiPage.setId(params.get("viewIdent").asString());
		Page page = new Page(params.get("viewIdent").asString(), null);
		page.setContent(params.get("content").asString());
		page.setModule(params.get("module").asString());
		multiPage.setPages(new Page[] {page});
		reportsTabPanel.setMultipageContent(multiPage);
		
		// name is optional; without it the document name is not set.
		if (params.get("name") != null) {
			reportsTabPanel.setDocname(params.get("name").asString());
		}
		
		VerticalLayoutContainer vlc = new VerticalLayoutContainer();
		vlc.add(reportsTabPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		
		WidgetUtils.setData(vlc, "ExcuteModalDialogViewKey", getClsId());
		return vlc;
	}

}
