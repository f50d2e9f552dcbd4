/*
 * Contract for a report page widget: it exposes its Page, printing and saving, and by default
 * offers no save formats.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.Page;

public interface IsReportPageView extends IsWidget {
	Page getPage();

	void print();
	
	default List<ReportSaveFormat> getSupportedSaveFormats() {
		return Collections.emptyList();
	}
	
	void saveAs(String defaultPageId, String filename, ReportSaveFormat format);
}
