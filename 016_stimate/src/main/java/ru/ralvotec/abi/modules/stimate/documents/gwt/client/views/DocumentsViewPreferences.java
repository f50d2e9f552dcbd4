/*
 * Builds grid view preferences for documents by passing the fixed names "documents" and "docs" and
 * the context's document configuration id to the base class.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewPreferences;

/**
 * Настройки представления документов
 * 
 */
class DocumentsViewPreferences extends GridViewPreferences {

    private static final String NODE_NAME = "documents";

    DocumentsViewPreferences(DocumentViewSettingsBuilder.DocumentViewSettings viewSettings, DocumentContext documentContext) {
        super(NODE_NAME, "docs", documentContext.getDocCfgId());
    }
}
