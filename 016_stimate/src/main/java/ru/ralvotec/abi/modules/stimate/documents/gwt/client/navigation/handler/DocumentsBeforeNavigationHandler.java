/*
 * Intercepts navigation to the documents module's document view when the token carries directLink,
 * and resolves the linked document before navigation proceeds. handle asks DocumentsService for
 * the document's info and then either reports a missing document and navigates again without the
 * direct-link params, opens the document in a modal dialog when it has no section, lets navigation
 * continue when the token already matches, or rewrites the token with the document's own config
 * and section and navigates again. The callback is called only when docId is empty, when the token
 * matches, or on a service failure.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.navigation.handler;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Dialog;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentInfo;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.navigation.BeforeNavigationHandler;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationException;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

public class DocumentsBeforeNavigationHandler implements BeforeNavigationHandler {

    @Override
    public boolean accept(Token token) {
        // All three conditions must hold; for example, a document-view token without directLink is
        // not intercepted.
        return "stimate.documents".equals(token.getModule()) && "document".equals(token.getView())
                && token.hasParam("directLink");
    }

    public void handle(Token token, final AsyncCallback<Void> callback) {

        final String docCfgId = token.getParam("id");
        final String docId = token.getParam("docId");
        final String sectionId = token.getParam("sectionId");

        // Without a document id there is nothing to resolve, so navigation continues unchanged.
        if (!Strings.isNullOrEmpty(docId)) {
            DocumentsService.Async.getDocumentInfo(DocumentContext.forMaster(docCfgId, sectionId), docId, new BaseAsyncCallback<DocumentInfo>() {

                protected void success(DocumentInfo result) {
                    // An empty document id in the reply means the document was not found: after
                    // the error is shown, the token is stripped of directLink, docId and showAs,
                    // so accept no longer intercepts the new navigation.
                    if (Strings.isNullOrEmpty(result.getDocumentId())) {
                        Application.getWorkspace().error("Документ не существует!");
                        token.removeParam("directLink");
                        token.removeParam("docId");
                        token.removeParam("showAs");
                        try {
                            Navigation.goToToken(token);
                        } catch (NavigationException e) {
                            // do nothing
                        }
                        return;
                    }
                    if(Strings.isNullOrEmpty(result.getDocCfgId()))
                    {
                        throw new IllegalArgumentException("ObjType для документа не определен!");
                    }
                    if(Strings.isNullOrEmpty(result.getSectionId()))
                    {
                        // A document with no section is shown in a modal card dialog instead of
                        // being reached by navigation.
                        showDocumentDialog(result.getDocCfgId(), docId);
                        return;
                    }
                    if (Objects.equal(docCfgId, result.getDocCfgId()) && Objects.equal(sectionId, result.getSectionId())) {
                        callback.onSuccess(null);
                        return;
                    }
                    // Otherwise the token is corrected and issued again, and dropping directLink
                    // keeps accept from intercepting it; for example, a token with id A for a
                    // document of config B navigates again with id B.
                    token.setParam("id", result.getDocCfgId());
                    token.setParam("sectionId", result.getSectionId());
                    token.removeParam("directLink");
                    Navigation.goToToken(token);
                }

                protected void failure(Throwable caught) {
                    callback.onFailure(caught);
                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    private void showDocumentDialog(String docCfgId, String docId) {
        Dialog d = new Dialog();
        d.setPredefinedButtons(Dialog.PredefinedButton.CLOSE);
        d.setHideOnButtonClick(true);
        d.setModal(true);
        d.setWidth(900);
        // Height is capped at 700 pixels but shrinks on smaller pages; for example, it is 600 when
        // the root panel is 600 high.
        d.setHeight(Math.min(700, RootPanel.get().getOffsetHeight()));
        d.setMinWidth(800);
        d.setMinHeight(400);
        d.setMaximizable(true);
        d.setOnEsc(true);
        DocumentsView documentsView = new DocumentsView(new DocumentViewSettingsBuilder()
                .objType(docCfgId)
                .sectionId("")
                .viewMode(DocumentViewSettingsBuilder.ViewMode.Card)
                .modal(false)
                .select(docId)
                .natural()
                .build());
        documentsView.onActivated();
        d.setWidget(documentsView);
        d.show();
    }
}
