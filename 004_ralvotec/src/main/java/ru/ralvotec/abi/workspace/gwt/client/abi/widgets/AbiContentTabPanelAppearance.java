package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;

/**
 * Оформление панели вкладок области содержимого рабочего места; реализация выбирается темой (deferred
 * binding).
 */
public interface AbiContentTabPanelAppearance extends AbiTabPanel.AbiTabPanelAppearance {
}
