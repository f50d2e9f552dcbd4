/*
 * Builds a tabbed modal dialog whose pages are themselves ExecuteModalDialogView implementations
 * looked up by clsid in ExecuteModalDialogViews. getView creates one tab per entry of "pages".
 * getResult walks the same tabs back, using each widget's EXECUTE_MODAL_DIALOG_KEY tag to ask the
 * matching implementation for its result. The shared key and the registry tie page creation and
 * result collection together. A selection handler fires a print-form resize event when the tab
 * titled "Распечатка" becomes active.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.TabItemConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateUIEventBus;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.TransactionPrintFormResizeEvent;

public class ExecuteModalDialogTabs implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return "{353FD9D7-651E-4840-9319-A8578806C496}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // "pages" must be present as a list. Each element is a map carrying at least "clsid" and
        // "name".
        List<StimateIntermediateResponseParameter> list = params.get("pages").asList();
        AbiTabPanel tabPanel = new AbiTabPanel();
        tabPanel.setBorders(false);
        for (StimateIntermediateResponseParameter stirp : list) {
            Map<String, StimateIntermediateResponseParameter> pageParams = stirp.asMap();
            // Every page receives the outer dialog's SectionID, replacing any SectionID the page
            // entry had.
            pageParams.put("SectionID", params.get("SectionID"));
            // An unknown clsid resolves to the registry's fallback view instead of null. Because
            // this class is itself registered, a page may be another tab panel.
            tabPanel.add(ExecuteModalDialogViews.get(pageParams.get("clsid").asString()).getView(pageParams), pageParams.get("name").asString());
        }

        // Tagging the panel itself lets an enclosing tab panel collect this panel's result in
        // turn.
        WidgetUtils.setData(tabPanel, EXECUTE_MODAL_DIALOG_KEY, getClsId());
        tabPanel.addSelectionHandler(this::addTransactionPrintFormEnableHandler);
        return tabPanel;
    }

    @Override
    public int getWidth() {
        return 900;
    }

    @Override
    public int getHeight() {
        return 650;
    }

    @Override
    public StimateIntermediateResponseParameter getResult(Widget view) {
        if (view != null && view instanceof AbiTabPanel) {
            Map<String, StimateIntermediateResponseParameter> results = new HashMap<>();

            AbiTabPanel abiTabPanel = (AbiTabPanel) view;

            Widget activeWidget = abiTabPanel.getActiveWidget();
            // PageIndex is the zero-based position of the active tab as a string. For example, the
            // second tab active gives "1".
            int activeWidgetIndex = abiTabPanel.getWidgetIndex(activeWidget);
            results.put("PageIndex", new StimateIntermediateResponseParameter(String.valueOf(activeWidgetIndex)));

            List<StimateIntermediateResponseParameter> pages = new ArrayList<>();
            // Pages keeps tab order, one entry per tab. A page whose widget carries no dialog key
            // contributes EMPTY.
            for (Widget widget : abiTabPanel) {
                String key = (String) WidgetUtils.getData(widget, EXECUTE_MODAL_DIALOG_KEY);
                pages.add(key != null
                        ? ExecuteModalDialogViews.get(key).getResult(widget)
                        : StimateIntermediateResponseParameter.EMPTY);
            }

            results.put("Pages", new StimateIntermediateResponseParameter(pages));
            return new StimateIntermediateResponseParameter(results);
        }

        return ExecuteModalDialogView.super.getResult(view);
    }

    private void addTransactionPrintFormEnableHandler(SelectionEvent<Widget> event) {
        // The source is assumed to be the AbiTabPanel this handler was registered on in getView.
        AbiTabPanel source = (AbiTabPanel)event.getSource();
        TabItemConfig config = source.getConfig(source.getActiveWidget());

        // Only the tab titled exactly "Распечатка" triggers the resize event, which is sent over
        // the shared UI event bus.
        if ("Распечатка".equals(config.getText())) {
            StimateUIEventBus.getInstance().fireEvent(new TransactionPrintFormResizeEvent());
        }
    }
}
