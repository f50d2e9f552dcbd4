/*
 * Shows the parameters for one report in one section, using a properties grid whose entries are
 * fetched from the server as filter metadata. Both the grid path and the fetch are built from the
 * report type id and the section id. The report type object belongs to the caller, and setReportId
 * changes its id in place. Loading fills the property store from the returned metadata and then
 * completes the grid's callback.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.ReportType;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimatePropertiesPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;

public class ReportParametersPanel extends StimatePropertiesPanel<StimateFieldProperty> {

    private final Section section;
    private final ReportType reportType;

    /**
     * Builds the grid path: for report id "R1" and section "S2" the result is
     * Reports\Params\R1\S2.
     */
    private static String getPath(Section section, ReportType reportType) {
        return "Reports\\Params\\" + reportType.getId() + "\\" + section.getId();
    }

    public ReportParametersPanel(final Section section, final ReportType reportType) {
        super(new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null,
                null, getPath(section, reportType)) {

            @Override
            protected ParamFieldCell createFieldCell(StimateFieldProperty prop) {
                // Each field cell receives the grid's current path, which setReportId replaces.
                return new ParamFieldCell(prop, path);
            }

            @Override
            protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
                    final AsyncCallback<Void> callback) {
                // reportType.getId() is read when the load runs rather than when the panel is
                // built, so a load after setReportId fetches the new report's filters.
                ReportService.Async.getReportFilters(reportType.getId(), section.getId(),
                        new ClientAsyncCallback<ParamMetadata[]>() {
                            @Override
                            protected void success(ParamMetadata[] result) {
                                // The callback is completed on success here and on failure below.
                                PropertyGridHelper.fillProperyStore(propertiesGrid, result, true);
                                callback.onSuccess(null);
                            }

                            @Override
                            protected void failure(Throwable caught) {
                                callback.onFailure(caught);
                            }
                        });
            }
        }, true);
        this.section = section;
        this.reportType = reportType;
        setHeadingText("Параметры отчета");
        // The inherited buttons panel is hidden, leaving only the property grid in view.
        getButtonsPanel().setVisible(false);
    }

    public void setReportId(String reportId) {
        // Changes the shared ReportType in place, which every other holder of that object also
        // sees, and updates the grid path. It does not reload, so callers must call reload
        // afterwards for the new filters to appear.
        reportType.setId(reportId);
        propertiesGrid.setPath(getPath(section, reportType));
    }
    
}
