package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.theme.base.client.field.TwinTriggerFieldDefaultAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.ActionComboBoxCell;

/**
 * Оформление поля со списком и кнопкой действия: стрелка списка и кнопка действия с многоточием.
 */
public class DefaultActionComboBoxAppearance extends TwinTriggerFieldDefaultAppearance
        implements ActionComboBoxCell.ActionComboBoxAppearance {

    public DefaultActionComboBoxAppearance() {
        this(GWT.<ActionComboBoxResources> create(ActionComboBoxResources.class));
    }

    public DefaultActionComboBoxAppearance(ActionComboBoxResources resources) {
        super(resources);
    }
}
