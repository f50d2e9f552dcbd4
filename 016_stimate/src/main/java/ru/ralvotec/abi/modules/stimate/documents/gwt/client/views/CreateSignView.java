/*
 * Builds a panel for signing a document: a description field, a sign button and a read-only
 * preview of the document text. On click, the description is checked first, then the browser
 * extension is checked. Next the extension is asked for a detached CMS signature over the base64
 * data. The signature then goes to the sign RPC together with the document ids, token and options.
 * After a successful save, the subclass hook runs. If the host dialog is an externally called
 * SignDocumentDialog, the button is also disabled and a data-signed event is fired with the
 * server's result.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.LabelToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SignRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SignRpcAsync;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.SignParams;

public class CreateSignView extends CompositeLayout
{
    private final SignRpcAsync signRpc = SignRpc.Async;
    private final BrowserExtension browserExtension = BrowserExtension.get();
    /**
     * Kept as a field so the save callback can disable it and callers can reach it through
     * getSignButton.
     */
    private TextButton signButton;

    /**
     * docCfgId, token, serial and the other captured parameters are read later inside the click
     * handler, so their values at construction are the ones used for signing.
     */
    public CreateSignView(final Dialog mainWindow, String docCfgId, final String docId, String notes, String documentXmlString, final String documentDataBase64, String token, final String options, String serial)
    {
        VerticalLayoutContainer mainLayout = new VerticalLayoutContainer();
        ToolBar bar = new ToolBar();

        bar.add(new LabelToolItem("Описание:"));
        final TextField description = new TextField();
        description.setText(notes == null ? "" : notes);
        description.setWidth("400px");
        bar.add(description);
        bar.add(new FillToolItem());
        signButton = new TextButton("Подписать", new SelectEvent.SelectHandler(){
            @Override
            public void onSelect(SelectEvent event) {
                // An empty or null description stops signing before the extension is contacted.
                if (Strings.isNullOrEmpty(description.getText())){
                    Application.getWorkspace().error("Не заполнено описание документа!");
                    return;
                }
                // The extension is checked again on each click, not only when the panel is built.
                // If it is missing, a modal dialog with installation info is shown and nothing is
                // signed.
                if (!browserExtension.checkInstalled()) {
                    Dialog d = new Dialog();
                    d.add(browserExtension.getInstallationInfo());
                    d.setPredefinedButtons(Dialog.PredefinedButton.OK);
                    d.setHideOnButtonClick(true);
                    d.setModal(true);
                    d.show();
                    return;
                }
                // The whole dialog is masked while the extension works. Both the success path and
                // the failure path unmask it.
                Mask.mask(mainWindow, "Подписание документа...");
                // The certificate serial and the base64 data go to the extension. The signature it
                // returns is saved together with that same base64 data.
                browserExtension.sendRequest(SignParams.createCmsDetached(serial, documentDataBase64))
                    .then(signResult -> {
                        signRpc.saveSign(docId, docCfgId, description.getText(), documentDataBase64, signResult.result, token, options,
                                new BaseAsyncCallback<String>(){
                                    @Override
                                    protected void success(String result) {
                                        onSignSavedSuccessfull();
                                        // Only an externally called SignDocumentDialog disables
                                        // the button and receives the server's result string as a
                                        // data-signed event.
                                        if (mainWindow instanceof SignDocumentDialog) {
                                            if (((SignDocumentDialog)mainWindow).isExternalCall()) {
                                                signButton.setEnabled(false);
                                                ((SignDocumentDialog)mainWindow).fireDataSignedEvent(result);
                                            }
                                        }
                                    }
                                });
                        // This runs as soon as the save request is issued, so the mask is removed
                        // before the RPC answers.
                        Mask.unmask(mainWindow);
                        return null;
                    })
                    .catch_(error -> {
                        Mask.unmask(mainWindow);
                        // The rejection value is shown as the error text and is cast to String.
                        Application.getWorkspace().error((String) error);
                        return null;
                    });
            }
        });
        bar.add(signButton);
        // When the extension is absent at build time, its installation info is placed above the
        // toolbar.
        if (!browserExtension.checkInstalled()) {
            mainLayout.add(browserExtension.getInstallationInfo(), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        }
        mainLayout.add(bar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        Label docLabel = new Label("Образец документа для подписи:");
        VerticalLayoutContainer.VerticalLayoutData docLabelLayoutData = new VerticalLayoutContainer.VerticalLayoutData(1, -1);
        docLabelLayoutData.setMargins(new Margins(5, 5, 0, 5));
        mainLayout.add(docLabel, docLabelLayoutData);
        TextArea document = new TextArea();
        document.setBorders(false);
        document.setReadOnly(true);
        document.setText(documentXmlString);
        // A height of 1 lets the document preview take all the height left under the toolbar and
        // label.
        VerticalLayoutContainer.VerticalLayoutData documentLayoutData = new VerticalLayoutContainer.VerticalLayoutData(1, 1);
        documentLayoutData.setMargins(new Margins(0, 5, 5, 5));
        mainLayout.add(document, documentLayoutData);

        initWidget(mainLayout);
    }

    public TextButton getSignButton() {
        return signButton;
    }

    /**
     * Called on every successful save, before the SignDocumentDialog handling. Subclasses override
     * it to react.
     */
    protected void onSignSavedSuccessfull() {/*Must be overriden*/}

}
