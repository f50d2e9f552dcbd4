/*
 * Answers documents/GetMasterDoc with the id of the master record selected in the active tab of
 * the workspace's Content site. handle looks up the active site item and reads the selection from
 * its DocumentsView only when that item is a DocumentSiteItem. The result always goes back through
 * onComplete.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.DocumentSiteItem;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

/**
 * <p>Возвращает Id открытого "мастер" документа для панели "Документы"</p>
 *
 */
public class GetMasterDocHandler implements StimateIntermadiateResponseHandler {
    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse, StimateIntermediateResponseHandlerCallback callback) {
        SiteHost site = Application.getWorkspace().getSite(Workspace.Sites.Content.name());
        SiteItem siteItem = site.getActiveSiteItem();
        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
        // When no item is active, or the active item is not a documents item, the resumed map has
        // no DocID key at all.
        if (siteItem != null && siteItem instanceof DocumentSiteItem) {
            DocumentSiteItem documentSiteItem = (DocumentSiteItem) siteItem;
            // The component of a DocumentSiteItem is expected to be a DocumentsView, and the cast
            // fails otherwise.
            DocumentsView documentsView = (DocumentsView) documentSiteItem.getComponent();
            String masterRecordId = documentsView.getSelectedMasterRecordId();
            // When no master record is selected, an empty string is sent, so DocID holds either an
            // id or "".
            resumeParams.put("DocID", new StimateIntermediateResponseParameter(masterRecordId != null ? masterRecordId : ""));
        }
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return new StimateIntermediateResponseHandlerKey("documents", "GetMasterDoc");
    }

}
