/*
 * Shows server-sent report content for the request ("cellobj", "PriviewDocument") in a modal,
 * maximizable dialog that hosts a StimateReportsTabPanel. The panel is an anonymous subclass whose
 * remote-loading methods do nothing. Its load method builds one Page from the CONTENT and
 * ViewIdent parameters and hands it to setMultipageContent. Hiding the dialog resumes the server
 * with an EMPTY result.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Dialog;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.StimateReportsTabPanel;

public class PriviewDocumentHandler implements StimateIntermadiateResponseHandler {
    /**
     * The heading used when the request carries no Title.
     */
    private static final String PREVIEW_HEADER = "Предварительный просмотр ...";

    private final static StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("cellobj", "PriviewDocument");

    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
            StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        // Checking get() for null treats an absent Title the same as a Title key that maps to
        // null.
        String dialogTitle = params.get("Title") == null ?
                PREVIEW_HEADER : params.get("Title").asString();
        Dialog dialog = new Dialog();
        dialog.setHeadingText(dialogTitle);
        dialog.setClosable(true);
        dialog.setModal(true);
        dialog.setBlinkModal(true);
        // Calling it with no arguments leaves the dialog without a button bar, so it is dismissed
        // with the header close control.
        dialog.setPredefinedButtons();
        dialog.setMaximizable(true);
        // The dialog fires this on every hide, and the result is always the EMPTY constant,
        // whatever caused the hide.
        dialog.addDialogHideHandler(event -> {
            Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
            resumeParams.put("result", StimateIntermediateResponseParameter.EMPTY);
            callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
        });
        // The dialog is capped at 800x800 px and shrinks to the root panel when that is smaller; a
        // 1024x700 root gives 800x700.
        dialog.setSize(Math.min(800, RootPanel.get().getOffsetWidth()) + "px", Math.min(800,
                RootPanel.get().getOffsetHeight()) + "px");
        StimateReportsTabPanel reportsTabPanel = new StimateReportsTabPanel() {

            // The panel does not fetch anything, because its single page is supplied directly in
            // load below.
            @Override
            public void loadPageContent(String id, String pageId, BaseAsyncCallback<Page> callback) {}

            @Override
            public void loadMultipageContent(BaseAsyncCallback<?> callback) {}

            @Override
            public void loadDetail(String module, String token, Map<String, String> params) {}

            @Override
            public void load() {
                Page page = new Page();
                // CONTENT and ViewIdent are read without checks, so this request must carry both.
                page.setContent(params.get("CONTENT").asString());
                page.setViewIdent(params.get("ViewIdent").asString());
                ReportMultiPage multiPage = new ReportMultiPage();
                multiPage.setPages(new Page[]{page});
                setMultipageContent(multiPage);
            }
        };
        dialog.setWidget(reportsTabPanel);
        // Filling the panel synchronously after setWidget means the content is in place before the
        // dialog is shown.
        reportsTabPanel.load();
        reportsTabPanel.hideSaveButton();
        dialog.show();
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

}
