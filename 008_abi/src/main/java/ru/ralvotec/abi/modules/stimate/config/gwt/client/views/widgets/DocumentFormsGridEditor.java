/*
 * Print forms and grids editor of a document configuration: the shared attributes editor bound to
 * a fixed record-set id, with ViewGUIDRef as its first field-name list and OnPrint as its
 * program-field list.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;

/**
 * Редактор "Конфигуратор документов". Печатные формы/Гриды
 */
public class DocumentFormsGridEditor extends DocCfgAttributesEditor {

	public DocumentFormsGridEditor(DocumentsConfigView.DocumentConfigContext masterContext) {
		super(new StimateRuntimeContext(String.valueOf(2807), masterContext), Arrays.asList("ViewGUIDRef"), Arrays.asList("OnPrint"));
	}

}
