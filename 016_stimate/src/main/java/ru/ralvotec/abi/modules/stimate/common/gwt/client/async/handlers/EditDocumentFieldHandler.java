/*
 * Lets a server step edit one field of the record selected in the active document view, through a
 * reference-book selection dialog. handle reads fieldName and docCfgId, then walks a chain of
 * objects. The chain runs from the workspace Content site to its active DocumentSiteItem, then to
 * the component's RecordSetInjectDataSupport for docCfgId, its selected record, and the column
 * metadata for the field. If any link is missing, the callback resumes with null. A chosen item is
 * saved through addChangeAndSave, and the callback is completed with EMPTY only when the dialog
 * hides, so the server step stays pending until the user closes it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.DocumentSiteItem;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

public class EditDocumentFieldHandler implements StimateIntermadiateResponseHandler {

    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("documents", "EditDocumentField");

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
        final Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        final String fieldName = params.get("fieldName").asString();
        final String docCfgId = params.get("docCfgId").asString();
        // Both identifiers are required; a null or empty value resumes with null before any UI is
        // touched.
        if(Strings.isNullOrEmpty(docCfgId) || Strings.isNullOrEmpty(fieldName)) {
            emptyCallback(callback);
            return;
        }
        final SiteHost site = Application.getWorkspace().getSite(Workspace.Sites.Content.name());
        final SiteItem siteItem = site.getActiveSiteItem();
        // Only a document site item can hold the record set; any other active item, or none, goes
        // to the else branch and resumes with null.
        if(siteItem != null && siteItem instanceof DocumentSiteItem){
            DocumentSiteItem documentSiteItem = (DocumentSiteItem)siteItem;
            // The component must support looking up a record set by configuration id; otherwise
            // there is nothing to edit.
            if(!(documentSiteItem.getComponent() instanceof RecordSetInjectDataSupport.HasRecordSetInjectDataSupport)) {

                emptyCallback(callback);
                return;
            }
            // docCfgId chooses which record set inside the document component is targeted; if none
            // matches, the result is null.
            RecordSetInjectDataSupport recordSetInjectDataSupport = ((RecordSetInjectDataSupport.HasRecordSetInjectDataSupport)documentSiteItem.getComponent()).findRecordSetInjectDataSupport(docCfgId);
            if(recordSetInjectDataSupport == null) {
                emptyCallback(callback);
                return;
            }
            final Record activeRecord = recordSetInjectDataSupport.getSelectedItem();
            if(activeRecord == null) {
                emptyCallback(callback);
                return;
            }
            // The metadata for fieldName supplies the editor config used below; a null lookup ends
            // with a null resume.
            final ColumnMetadata columnMetadata = recordSetInjectDataSupport.getColumnMetadataWithEditorConfig(fieldName);
            if(columnMetadata == null ){
                emptyCallback(callback);
                return;
            }
            final EditorConfig editorConfig = columnMetadata.getEditor().getEditorConfig();
            // The editor config must name both a module and an object type, and these two values
            // select the reference book shown in the dialog.
            if(Strings.isNullOrEmpty(editorConfig.getModule()) || Strings.isNullOrEmpty(editorConfig.getObjType())) {
                emptyCallback(callback);
                return;
            }
            final RecordValue currrentRecordValue = activeRecord.get(fieldName);
            // objRef stays null when the field has no value or the value has no id. Otherwise the
            // dialog gets the current id; for example, a value with id "42" passes "42".
            String objRef = null;
            if(currrentRecordValue != null && currrentRecordValue.getId() != null) {
                objRef = currrentRecordValue.getId();
            }
            RefBookSelectDialog dialog = new RefBookSelectDialog(editorConfig.getModule(), editorConfig.getObjType(), objRef, false, true, null);
            // Each selection is saved straight away against the record and column captured above;
            // the server callback is not completed here.
            dialog.addSelectionHandler(event -> {
                recordSetInjectDataSupport.addChangeAndSave(activeRecord, columnMetadata, event.getSelectedItem().getSelectedItem());
            });
            // Completing on hide means that both cancelling and selecting resume the server with
            // EMPTY, once per hide.
            dialog.addDialogHideHandler(event -> {
                callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
            });
            dialog.show();

        } else {
            emptyCallback(callback);
            return;
        }
    }
    
    /**
     * Resumes with null rather than EMPTY; every early exit before a dialog opens goes through
     * here.
     */
    private void emptyCallback(final StimateIntermediateResponseHandlerCallback callback) {
        callback.onComplete(null);
    }

}
