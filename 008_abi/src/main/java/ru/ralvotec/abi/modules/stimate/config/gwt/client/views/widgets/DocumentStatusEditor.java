/*
 * Builds an attributes editor for a fixed object type. It passes the master document context, an
 * empty first list and a second list holding only CfgProgID to DocCfgAttributesEditor.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import java.util.Arrays;
import java.util.Collections;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;

public class DocumentStatusEditor extends DocCfgAttributesEditor {

    public DocumentStatusEditor(DocumentsConfigView.DocumentConfigContext masterContext) {
        super(new StimateRuntimeContext(String.valueOf(24051), masterContext), Collections.emptyList(), Arrays.asList("CfgProgID"));
    }
}
