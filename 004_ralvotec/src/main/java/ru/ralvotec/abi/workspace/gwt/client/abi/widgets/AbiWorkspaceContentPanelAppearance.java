package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;

/**
 * Оформление панели области содержимого рабочего места; реализация выбирается темой (deferred binding).
 */
public interface AbiWorkspaceContentPanelAppearance extends AbiContentPanel.AbiContentPanelAppearance {

    interface AbiWorkspaceContentPanelStyle extends AbiContentPanel.AbiContentPanelAppearance.AbiContentPanelStyle {
    }
}
