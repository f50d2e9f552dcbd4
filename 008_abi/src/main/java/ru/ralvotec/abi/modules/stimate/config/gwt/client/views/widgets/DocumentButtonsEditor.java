package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import java.util.Arrays;
import java.util.Collections;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;

/**
 * <p>Настройка кнопок документа.</p>
 * <p>Тот же механизм, что и для атрибутов. Отличие только в передаваемых в конструкторы
 * родителей списках программных и combobox-ных атрибутов и константе ObjType.</p>
 */
public class DocumentButtonsEditor
    extends DocCfgAttributesEditor {

    /**
     * Same editor as for attributes with a different object type in the context; no combo fields,
     * and OnClick and OnEnabled are edited as scripts.
     */
    public DocumentButtonsEditor(DocumentsConfigView.DocumentConfigContext masterContext) {
        super(new StimateRuntimeContext(String.valueOf(2808), masterContext),
                Collections.<String>emptyList(),
                Arrays.asList("OnClick", "OnEnabled"));
    }
}
