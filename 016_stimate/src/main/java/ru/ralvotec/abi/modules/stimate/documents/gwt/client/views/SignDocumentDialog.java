/*
 * Shows a modal, resizable signature dialog with two tabs: one creates a new signature and one
 * lists the current signatures. Both tabs receive the document data in Base64. Every constructor
 * leads to the full one. The parameter-map constructor also marks the call as external and keeps a
 * signed-data callback. The text-only constructor computes the Base64 from the text. When the
 * create tab reports a saved signature, the list tab is told that signatures changed.
 * fireDataSignedEvent passes a signature id to the callback if one was given.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.CryptoUtils;

/**
 * Диалог подписи документа
 * 
 */
public class SignDocumentDialog extends Dialog {

    public interface DataSignedEvent {
        void onDataSigned(String signId);
    }

    private String documentBase64;

    private TabPanel signDocumentTabPanel;

    private CreateSignView createSignView;

    private SignsView signsView;

    private boolean externalCall = false;

    private DataSignedEvent dataSignedEvent;

    public SignDocumentDialog(Map<String, StimateIntermediateResponseParameter> parameters, DataSignedEvent dataSignedEvent) {
        // ObjType, ID, Notes, CONTENT and RCDATA must be present, since a missing key fails here
        // with a NullPointerException. Token, Options, CanDelete, LockStatus and Serial become
        // null when absent.
        this(parameters.get("ObjType").asString(), parameters.get("ID").asString(), "100",
                parameters.get("Notes").asString(),
                parameters.get("CONTENT").asString(), parameters.containsKey("Token") ? parameters.get("Token").asString() : null,
                parameters.containsKey("Options") ? parameters.get("Options").asString() : null, parameters.containsKey("CanDelete") ? parameters
                        .get("CanDelete").asString() : null, parameters.containsKey("LockStatus") ? parameters.get("LockStatus").asString() : null,
                parameters.containsKey("Serial") ? parameters.get("Serial").asString() : null,
                // base64 body
                parameters.get("RCDATA").asString());

        // These two fields are set after the delegated constructor has built the tabs.
        // isExternalCall therefore returns true only for dialogs made from a parameter map.
        this.dataSignedEvent = dataSignedEvent;
        this.externalCall = true;
    }

    /**
     * Opened with the document's text only: the data signed and checked is that text in UTF-8, in Base64.
     */
    public SignDocumentDialog(String docCfgId, String docId, String sectionId, String notes, String documentData) {
        this(docCfgId, docId, sectionId, notes, documentData, null, null, null, null, null,
                CryptoUtils.convertEncodingAndBase64Encode(documentData));
    }

    public SignDocumentDialog(String docCfgId, String docId, String sectionId, String notes, String documentData, String token, String options,
            String canDelete, String lockStatus, String serial, String documentBase64) {
        setHeadingText("Подпись");
        setModal(true);
        setWidth(800);
        setHeight(600);
        setMinWidth(600);
        setMinHeight(450);
        setResizable(true);
        setMaximizable(true);
        setOnEsc(true);
        // Close is the only button, and clicking it hides the dialog.
        setHideOnButtonClick(true);
        setPredefinedButtons(PredefinedButton.CLOSE);

        this.documentBase64 = documentBase64;

        signDocumentTabPanel = new AbiTabPanel();
        signDocumentTabPanel.add(createSignView =
                new CreateSignView(this, docCfgId, docId, notes, documentData, this.documentBase64, token, options, serial) {
                    @Override
                    protected void onSignSavedSuccessfull() {
                        // signsView is read when this callback runs, not when the anonymous class
                        // is created. It is assigned later in this constructor.
                        signsView.setSignChanged();
                    }
                }, new TabItemConfig("Новая подпись"));
        // The sign button is disabled only when the notes exactly equal this fixed text. Any other
        // notes, including null, leave it enabled.
        createSignView.getSignButton().setEnabled(!"Отсутствуют действующие ЭП".equals(notes));

        signDocumentTabPanel.add(signsView = new SignsView(docId, docCfgId, this.documentBase64, token, canDelete, lockStatus), new TabItemConfig(
                "Текущие подписи"));

        setWidget(signDocumentTabPanel);
    }

    public boolean isExternalCall() {
        return externalCall;
    }

    public void fireDataSignedEvent(String signId) {
        // Only the parameter-map constructor sets a callback. For dialogs made the other ways this
        // call does nothing.
        if (dataSignedEvent != null) {
            dataSignedEvent.onDataSigned(signId);
        }
    }

}
