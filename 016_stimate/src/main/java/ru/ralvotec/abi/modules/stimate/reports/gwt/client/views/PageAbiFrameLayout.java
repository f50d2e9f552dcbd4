/*
 * Shows one report page in an iframe that fills a vertical layout container, and implements the
 * page-view operations for printing, exporting and listing export formats. When the frame loads,
 * it writes any default content set beforehand and then calls the subclass hook onLoadFrame.
 * Printing first asks the server whether the page's view may be printed, prints the frame only on
 * a true answer, and then reports the print back. Pages without a view identifier skip both server
 * calls. Exporting maps the chosen format id to a file version, extension, content type and
 * table-only flag, and masks the view until the deferred file call returns.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.gwt.dom.client.Style;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.execution.DeferredFileAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.resources.ReportsResources;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public abstract class PageAbiFrameLayout extends VerticalLayoutContainer
        implements IsReportPageView {
    /**
     * Assigned inside the constructor's add call, so it is set before any other method can reach
     * it.
     */
    private FrameExt frame;
    private Page page;
    /**
     * Written into the frame on every onLoad while it is not null, so it must be set before the
     * frame loads to appear in the first load.
     */
    private String defaultContent;

    PageAbiFrameLayout(Page page) {
        this.page = page;
        add(frame = new FrameExt() {
            @Override
            protected void onLoad() {
                // Content is written before onLoadFrame runs, so the subclass hook sees an already
                // filled frame; super.onLoad comes last.
                if (defaultContent != null)
                    write(defaultContent);
                onLoadFrame();
                super.onLoad();
            }

        }, new VerticalLayoutData(1., 1.));
        this.frame.getElement().getStyle().setBorderWidth(0, Style.Unit.PX);
        // Hidden pages are hidden through visibility rather than display, so their box stays in
        // the layout; onShow and onHide switch positioning to make up for this.
        setHideMode(com.sencha.gxt.core.client.Style.HideMode.VISIBILITY);
    }

    public FrameExt getFrame() {
        return frame;
    }

    @Override
    public Page getPage() {
        return page;
    }

    public abstract void onLoadFrame();

    public void setDefaultContent(String defaultContent) {
        this.defaultContent = defaultContent;
    }

    @Override
    public void print() {
        queryPrintPermission(() -> {
            frame.print();
            afterPrintComplete();
        });
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Relative positioning puts the visible page back into normal flow.
        this.getElement().getStyle().setPosition(Style.Position.RELATIVE);
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Absolute positioning takes the hidden but still laid-out page out of the flow, so it
        // does not push visible siblings.
        this.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
    }

    @Override
    public void saveAs(String defaultPageId, String filename, ReportSaveFormat format) {
        // Falls back to the caller's id when the page carries no view identifier.
        String viewId = page.getViewIdent() != null ? page.getViewIdent() : defaultPageId;
        // These defaults describe the xls export with no version; any format id not matched below,
        // such as "excel", keeps them.
        boolean tableDataOnly = false;
        String version = null;
        String extension = "xls";
        String contentType = "application/vnd.ms-excel";
        // Example: "excel2007Tabular" sets version "2007", extension "xlsx", the OpenXML content
        // type and tableDataOnly true, while "excelTabular" keeps xls and only sets tableDataOnly.
        if ("excel2007".equalsIgnoreCase(format.getId())) {
            version = "2007";
            extension = "xlsx";
            contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if ("excelTabular".equalsIgnoreCase(format.getId()))
            tableDataOnly = true;
        else if ("excel2007Tabular".equalsIgnoreCase(format.getId())) {
            version = "2007";
            extension = "xlsx";
            tableDataOnly = true;
            contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        // The mask blocks the view while the server prepares the file. It is removed in onAny,
        // whose signature carries both the result and the error, so unmasking is not tied to a
        // successful export.
        Mask.mask(this, "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0444\u0430\u0439\u043b\u0430 \u0434\u043b\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438...");
        ReportService.Async.exportReportAs(page.getModule(), viewId, tableDataOnly, version, filename,
                extension, contentType, new DeferredFileAsyncCallback(){
                            @Override
                            protected void onAny(DeferredFileInfo result, Throwable caught) {
                                Mask.unmask(PageAbiFrameLayout.this);
                            }
                });
    }

    @Override
    public List<ReportSaveFormat> getSupportedSaveFormats() {
        // A page without a module offers no export formats at all.
        if (page.getModule() == null)
            return Collections.emptyList();
        // The ids added here are the ones saveAs recognises.
        List<ReportSaveFormat> result = new ArrayList<>();

        result.add(new ReportSaveFormat("excel", "xls", "\u0424\u0430\u0439\u043b MS Excel (*.xls)", ReportsResources.INSTANCE.formatXls()));
        result.add(new ReportSaveFormat("excel2007", "xlsx", "\u0424\u0430\u0439\u043b MS Excel 2007 (*.xlsx)", ReportsResources.INSTANCE.formatXls()));
        // While this flag is on, only the two full-page formats are offered and the tabular ones
        // are left out.
        if(StimateClientInfo.isPfrLoginEnabled())
            return result;

        result.add(new ReportSaveFormat("excelTabular", "xls", "\u0422\u0430\u0431\u043b\u0438\u0447\u043d\u0430\u044f \u0447\u0430\u0441\u0442\u044c \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 Excel (*.xls)", ReportsResources.INSTANCE.formatXls()));
        result.add(new ReportSaveFormat("excel2007Tabular", "xlsx", "\u0422\u0430\u0431\u043b\u0438\u0447\u043d\u0430\u044f \u0447\u0430\u0441\u0442\u044c \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 Excel 2007 (*.xlsx)", ReportsResources.INSTANCE.formatXls()));
        return result;
    }

    private void queryPrintPermission(Runnable runIfPermitted) {
        // Without a view identifier there is nothing to ask the server, so printing goes ahead
        // directly.
        if (page == null || page.getViewIdent() == null)
            runIfPermitted.run();
        else StimateAsyncCall.doCall(() -> ReportService.Async.queryDocPrint(page.getViewIdent(),
                new StimateAsyncResponseCallback<Boolean>() {
                    @Override
                    protected void success(StimateAsyncResponse<Boolean> result) {
                        // A false answer skips both the printing and the follow-up checkPrintedDoc
                        // call, with no message.
                        if(result.getResult())
                            runIfPermitted.run();
                    }
                }));
    }

    private void afterPrintComplete() {
        // Uses the same guard as queryPrintPermission, so only pages with a view identifier report
        // a finished print.
        if (page == null || page.getViewIdent() == null)
            return;
        StimateAsyncCall.doCall(() -> ReportService.Async.checkPrintedDoc(page.getViewIdent(), new StimateAsyncResponseCallback<>()));
    }
}
