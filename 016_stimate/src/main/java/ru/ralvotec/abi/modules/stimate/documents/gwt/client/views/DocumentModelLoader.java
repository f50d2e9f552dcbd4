/*
 * Loads grid records lazily for a document list through the documents RPC. Rows are identified by
 * the text of their first data cell. Missing attributes are filled by fetching full records by id,
 * then expanding them to the grid's attribute list and marking them loaded. merge copies those
 * fetched values into the existing row objects.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.collect.Collections2;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsServiceAsync;

public class DocumentModelLoader implements ModelLoader<Record> {

    private final String sectionId;
    private final String doccfgid;
    private final String parentId;
    private final DocumentsServiceAsync documentsRpc;
    private final String[] attributes;
    private final DocumentMetadata metadata;

    public DocumentModelLoader(DocumentsServiceAsync documentsRpc, String sectionId, String doccfgid, String parentId, DocumentMetadata documentMetadata) {
        this.parentId = parentId;
        this.sectionId = sectionId;
        this.doccfgid = doccfgid;
        this.documentsRpc = documentsRpc;
        this.metadata = documentMetadata;
        // The attribute list is derived once from the grid and field metadata. Expanding and
        // merging both use it, so fetched records line up with the rows they update.
        this.attributes = RecordUtils.getRecordFields(metadata.getGrid(), metadata.getFields());
    }

    @Override
    public String getModelId(Record model) {
        return model.getData()[0].getText();
    }

    @Override
    public void loadModels(List<Record> models, final AsyncCallback<List<Record>> callback) {
        // A null or empty list returns without calling the callback.
        if (models != null && models.size() > 0) {
            documentsRpc.getValuesByIds(sectionId, doccfgid, parentId,
                Collections2.transform(models, model -> model.getRecordId()).toArray(new String[0]), new AsyncCallback<RecordSet>() {

                @Override
                public void onFailure(Throwable caught) {
                    callback.onFailure(caught);
                }

                @Override
                public void onSuccess(RecordSet result) {
                    // Reshapes the result to the grid's attributes before marking it loaded.
                    // isModelLoaded then reports these records as complete.
                    result = RecordUtils.expandRecordSet(result, attributes);
                    RecordUtils.setRecodSetLoaded(result, true);

                    callback.onSuccess(Arrays.asList(result.getRecords()));
                }
            });
        }
    }

    @Override
    public boolean isModelLoaded(Record model) {
        return model.isLoaded();
    }

    @Override
    public Record merge(Record to, Record from) {
        // Values flow from the fetched record into the existing row, which is returned so the grid
        // keeps the same object.
        RecordUtils.merge(from, metadata.getFields(), to, attributes);

        return to;
    }
}
