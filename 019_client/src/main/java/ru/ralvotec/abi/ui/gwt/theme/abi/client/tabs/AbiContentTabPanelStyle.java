package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;

/**
 * Style of the content tab panel: the Abi tab panel style with AbiContentTabPanel.css read last.
 */
public interface AbiContentTabPanelStyle extends AbiTabPanel.AbiTabPanelAppearance.AbiTabPanelStyle {
}
