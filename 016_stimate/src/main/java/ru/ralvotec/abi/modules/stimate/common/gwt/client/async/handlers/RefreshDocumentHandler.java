/*
 * Reloads the document selected in the active documents view of the Content site, then resumes the
 * dispatch with an empty parameter. Nothing is reloaded when the active site item is not a
 * DocumentSiteItem or no master record is selected, but the callback is still completed.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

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

public class RefreshDocumentHandler implements StimateIntermadiateResponseHandler {

  @Override
  public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
      StimateIntermediateResponseHandlerCallback callback) {
    SiteHost site = Application.getWorkspace().getSite(Workspace.Sites.Content.name());
    SiteItem siteItem = site.getActiveSiteItem();
    // Only document site items expose a documents view; any other active item, or none, is
    // skipped.
    if (siteItem != null && siteItem instanceof DocumentSiteItem) {
      DocumentSiteItem documentSiteItem = (DocumentSiteItem)siteItem;
      DocumentsView documentsView = documentSiteItem.getDocumentsView();
      String id = documentsView.getSelectedMasterRecordId();
      // A null id means no master record is selected, so there is nothing to update.
      if (id != null) {
        documentsView.updateDocument(id);
      }
    }
    // Runs on every path and is not tied to any result of updateDocument.
    callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
  }

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    // A new key object is built on each call, registering this handler under the documents group
    // and the RefreshDocument action.
    return new StimateIntermediateResponseHandlerKey("documents", "RefreshDocument");
  }
}
