/*
 * Grid view for the attributes of a document configuration, built by overriding the creation hooks
 * of BaseRecordSetView. Its RPC targets the doccfg "HandleRecords" token. Grid metadata is
 * requested by the context's object type, the grid allows selecting several rows, and columns are
 * built by DocCfgAttributeColumnConfigsFactory from the two field name lists given to the
 * constructor. As a tab of the document config editor, it reloads everything whenever the editor
 * is refreshed.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.Style;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;

/**
 * <p>Настройка атрибутов документа.</p>
 */
public class DocCfgAttributesEditor
    extends BaseRecordSetView
    implements DocumentConfigEditor.DocumentConfigEditorTab {

    /**
     * Names of columns whose editors are combo boxes filled from the server. They are kept as
     * passed and handed to a new column factory each time one is created.
     */
    private final List<String> cbFieldNames;
    /**
     * Names of columns edited as scripts through the program field editor.
     */
    private final List<String> programFieldNames;

    public DocCfgAttributesEditor(StimateRuntimeContext context, List<String> cbFieldNames,
            List<String> programFieldNames) {
        super(context);
        this.cbFieldNames = cbFieldNames;
        this.programFieldNames = programFieldNames;
    }

    @Override
    public void refreshEditor() {
        // обновить мастер -- обновить и меня!
        reloadAll();
    }

    @Override
    protected DocCfgAttributesRpc createRpc(StimateRuntimeContext context) {
        return new DocCfgAttributesRpc("doccfg", "HandleRecords",
                context);
    }

    @Override
    protected void getGridMetadata(StimateRuntimeContext masterContext,
            final AsyncCallback<SimpleTableMetadata> asyncCallback) {
        // Metadata is looked up only by object type, so every document of one ObjType gets the
        // same column layout. The given callback is wrapped in an AsyncCallbackComposite.
        DocumentsConfigRpc.Async.getGridMetadata(masterContext.getObjType(),
                new AsyncCallbackComposite(asyncCallback));
    }

    @Override
    protected RecordSetGrid createGrid(RecordSetViewSupport masterRecordSetViewSupport,
            RecordModelLoader recordModelLoader,
            GridMetadata gridMetaData, RecordSetGridColumnConfigsFactory configsFactory) {
        RecordSetGrid grid = super.createGrid(masterRecordSetViewSupport, recordModelLoader,
                gridMetaData, configsFactory);
        // Multi selection lets several rows be chosen at once, matching
        // DocCfgAttributesRpc.delete, which takes an array of keys.
        grid.getSelectionModel().setSelectionMode(Style.SelectionMode.MULTI);
        return grid;
    }

    @Override
    protected RecordSetGridColumnConfigsFactory createColumnConfigsFactory(
            SimpleTableMetadata tableMetaData, StimateRuntimeContext masterContext) {
        // The factory receives the same master context, which its initializers read when a combo
        // box or script editor is opened.
        return new DocCfgAttributeColumnConfigsFactory(tableMetaData, masterContext,
                cbFieldNames, programFieldNames);
    }

    protected List<String> getCbFieldNames() {
        return cbFieldNames;
    }

    protected List<String> getProgramFieldNames() {
        return programFieldNames;
    }

}
