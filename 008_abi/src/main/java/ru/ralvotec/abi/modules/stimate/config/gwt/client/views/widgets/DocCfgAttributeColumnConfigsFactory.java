/*
 * Builds the column configuration factory for the document-config attribute grid. It can plug in
 * two initializers. One loads combo box values from the "doccfg" module. The other builds the
 * script editor context for program fields. Both read their keys from the shared master runtime
 * context at load time, so the master record, and for combo boxes the active row and object type,
 * must be set before a column editor asks for data.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;

public class DocCfgAttributeColumnConfigsFactory
        extends CustomColumnConfigsFactory {

    /**
     * Инициализатор значений ComboBox полей.
     */
    public static class DocCfgComboBoxFieldInitializer
            extends ComboBoxFieldInitializer {

        public DocCfgComboBoxFieldInitializer(StimateRuntimeContext masterContext, List<String> cbFieldNames) {
            super(masterContext, cbFieldNames);
        }

        @Override
        protected void doLoadComboBoxValues(StimateRuntimeContext masterContext, String fieldName,
                                            RecordSetPageInfo pageInfo, String query,
                                            AsyncCallback<RecordValue[]> callback) {
            // если запись не выбрана, то возвращать нечего
            if (Strings.isNullOrEmpty(masterContext.getActiveId())) {
                // When no row is active, the method returns without calling the callback. The
                // caller then gets neither success nor failure for this load.
                return;
            }
            // Unlike ActiveId, the master id and object type are checked only for null, not for
            // emptiness. A null throws NullPointerException before any request is built.
            Preconditions.checkNotNull(masterContext.getMasterActiveId());
            Preconditions.checkNotNull(masterContext.getObjType());

            // The request carries four parameters: the master document config id as DocCfgID, the
            // column name as FieldName, the active row id as ID, and ObjType. The query string and
            // callback are passed straight through to getRecordValuesFromAttributes.
            RpcRequest rpcRequest = new RpcRequest("doccfg", "GetDocCfgParamValues");
            rpcRequest.addParameter("DocCfgID", masterContext.getMasterActiveId());
            rpcRequest.addParameter("FieldName", fieldName);
            rpcRequest.addParameter("ID", masterContext.getActiveId());
            rpcRequest.addParameter("ObjType", masterContext.getObjType());
            DocumentsConfigRpc.Async.
                    getRecordValuesFromAttributes(rpcRequest, query, callback);
        }
    }

    /**
     * Инициализатор программных полей: создаёт контекст редактора скрипта поля.
     */
    public static class DocCfgProgramFieldInitializer
            extends ProgramFieldInitializer {

        public DocCfgProgramFieldInitializer(StimateRuntimeContext masterContext,
                List<String> programFieldNames) {
            super(masterContext, programFieldNames);
        }

        @Override
        protected ProgramFieldContext createEditorContext(StimateRuntimeContext masterContext,
                ColumnMetadata fieldMetadata, Record masterRecord) {
            // The context points the script editor at the "GetDocInitialScript" command for this
            // column. DocCfgID comes from the master context, but ID comes from the passed record
            // rather than from the context's active id.
            ProgramFieldContext programFieldContext =
                    new ProgramFieldContext("doccfg", "GetDocInitialScript",
                            fieldMetadata.getFieldName());
            programFieldContext.addParameter("DocCfgID", masterContext.getMasterActiveId());
            programFieldContext.addParameter("ID", masterRecord.getRecordId());
            return programFieldContext;
        }
    }


    /**
     * <p>Конструктор для создания.</p>
     *
     * @param tableMetaData метаданные таблицы, на основе которой будут определяться колонки и
     * типы колонок: какая-то возможно будет использовать специальные редакторы.
     */
    public DocCfgAttributeColumnConfigsFactory(SimpleTableMetadata tableMetaData,
            StimateRuntimeContext masterContext, List<String> cbFieldNames,
            List<String> programFieldNames) {
        // An empty name list passes null to the parent instead of an initializer. For example,
        // DocumentButtonsEditor passes an empty combo box list, so only the program field
        // initializer is created for it.
        super(tableMetaData,
                programFieldNames.isEmpty() ? null :
                        new DocCfgProgramFieldInitializer(masterContext, programFieldNames),
                cbFieldNames.isEmpty() ? null :
                        new DocCfgComboBoxFieldInitializer(masterContext, cbFieldNames)
        );
    }

}
