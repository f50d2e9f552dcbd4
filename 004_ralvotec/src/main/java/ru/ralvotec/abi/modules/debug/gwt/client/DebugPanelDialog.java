/*
 * Shows four statistics tabs that all listen to one GwtStatisticsEventSystem. Header tools switch
 * to a compact mode showing only the summary, or reset every view and the system's history.
 * Minimizing removes the tab panel, and restoring builds a new one around the same tab widgets.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.debugpanel.common.GwtStatisticsEventSystem;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanelWrap;

/**
 * Отладочная панель отображения информации о производительности работы клиента и сервера
 */
public class DebugPanelDialog extends Dialog {

    private GwtStatisticsEventSystem sys;
    private final DebugStatisticsSummaryView summaryTab;
    private final DebugStatisticsTreeView treeTab;
    private final DebugStatisticsLogView logTab;
    private final DebugStatisticsXmlView xmlView;

    private boolean minimized = false;
    private int lastPositionY = 0;
    private int lastPositionX = 0;

    /**
     * The tabs are created and activated before they are registered as listeners, so events reach
     * handleStatisticsEvents directly instead of being queued.
     */
    public DebugPanelDialog() {
        setHeadingText("Статистическая информация о работе приложения");
        // An empty array removes the dialog's default buttons.
        setPredefinedButtons(new Dialog.PredefinedButton[0]);
        setPixelSize(800, 400);

        summaryTab = new DebugStatisticsSummaryView();
        summaryTab.setActive(true);
        treeTab = new DebugStatisticsTreeView();
        treeTab.setActive(true);
        logTab = new DebugStatisticsLogView();
        logTab.setActive(true);
        xmlView = new DebugStatisticsXmlView();
        xmlView.setActive(true);

        // This tool is added first, so it is tool index 0, the one minimizing restyles between the
        // minimize and maximize icons.
        getHeader().addTool(new ToolButton(ToolButton.MINIMIZE, new SelectEvent.SelectHandler() {
            @Override
            public void onSelect(SelectEvent event) {
                minimizing(!minimized);
            }
        }));

        ToolButton resetButton = new ToolButton(ToolButton.GEAR, new SelectEvent.SelectHandler() {
            @Override
            public void onSelect(SelectEvent event) {
                resetStatistics();
            }
        });
        resetButton.setToolTip("Сброс накопленной информации");
        getHeader().addTool(resetButton);

        add(getTabPanel());

        // The event system is created only after every tab exists, because each tab is registered
        // as a listener before enable(true) starts delivery.
        sys = new GwtStatisticsEventSystem();
        sys.addListener(summaryTab, false);
        sys.addListener(treeTab, false);
        sys.addListener(logTab, false);
        sys.addListener(xmlView, false);
        sys.enable(true);
    }

    /**
     * Minimizing saves the on-screen position, clears the dialog and shows only the summary tab at
     * 160x80 with resizing disabled. Restoring clears it again, moves the dialog back to the saved
     * position, restores 800x400 and adds a freshly built tab panel.
     */
    private void minimizing(boolean minimize) {
        if (minimize) {
            // The field named X holds the top coordinate and the one named Y the left; setPosition
            // below receives them as (lastPositionY, lastPositionX), that is left then top.
            lastPositionX = getAbsoluteTop();
            lastPositionY = getAbsoluteLeft();

            this.clear();
            setHeadingText("Статистика");
            setPixelSize(160, 80);
            summaryTab.minimizing(minimize);
            add(summaryTab);
            setResizable(!minimize);
            this.minimized = minimize;
            ((ToolButton) getHeader().getTool(0)).changeStyle(ToolButton.MAXIMIZE);

        } else {
            this.clear();
            setHeadingText("Статистическая информация о работе приложения");
            setPosition(lastPositionY, lastPositionX);

            setPixelSize(800, 400);
            summaryTab.minimizing(minimize);
            add(getTabPanel());
            setResizable(!minimize);
            this.minimized = minimize;
            ((ToolButton) getHeader().getTool(0)).changeStyle(ToolButton.MINIMIZE);
        }
    }

    /**
     * Builds a new panel on every call, because clear() in minimizing discards the previous one;
     * the same tab widget instances are re-added each time.
     */
    private AbiTabPanelWrap getTabPanel() {
        AbiTabPanelWrap tabPanel = new AbiTabPanelWrap(
            (TabPanel.TabPanelAppearance) GWT.create(AbiTabPanel.AbiPlainTabPanelBottomAppearance.class), 1);
        tabPanel.setBorders(false);
        tabPanel.setBodyBorder(false);

        tabPanel.add(summaryTab, "Сводная информация");
        tabPanel.add(treeTab, "Сервисы");
        tabPanel.add(logTab, "Журнал");
        tabPanel.add(xmlView, "Xml");
        tabPanel.setActiveWidget(summaryTab);

        return tabPanel;
    }

    /**
     * Views are reset first, then the event system's history is cleared, so both start empty.
     */
    private void resetStatistics() {
        summaryTab.reset();
        treeTab.reset();
        logTab.reset();
        xmlView.reset();
        sys.clearEventHistory();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    protected void onHide() {
        super.onHide();
    }

}
