/*
 * Modal, non-closable progress dialog, shared as one lazily created instance through getInstance.
 * Callers set a step count and a label, then call updateProgress with the current step.
 * addSections lists named stages above the bar, and setActiveSection marks those stages done or
 * active as work advances. A button press fires an interrupt event on the UI event bus when no
 * path is set; otherwise it asks the server, through the common RPC service, to stop the process
 * identified by path. Because the instance is shared, path, count and label persist between uses
 * until they are overwritten.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.ProgressBarCell;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ProgressBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.FlowLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.InterruptActionByStatusBarCancelButtonEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateUIEventBus;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpcAsync;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateProgressBarSection;

/**
 * A dialog that encapsulates a {@link ProgressBar}.
 */
public class StimateProgressBar extends Dialog {

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this nested class.
     */
    private static class SingletonHolder {
        private static final StimateProgressBar INSTANCE = new StimateProgressBar();
    }

    private static final StimateCommonRpcAsync rpc = StimateCommonRpc.Async;

    private final ProgressBar progressBar;
    private final FlowLayoutContainer mainPanel;
    private String path;
    private int count;
    private String label;

    private StimateProgressBar() {
        setButtonAlign(BoxLayoutContainer.BoxLayoutPack.CENTER);
        // With hide-on-click off, super.onButtonPressed leaves the dialog open, so a button press
        // only triggers the stop logic.
        setHideOnButtonClick(false);
        setModal(true);
        setClosable(false);
        setPixelSize(-1, -1);
        setWidth(365);
        setMinWidth(0);
        setMinHeight(120);

        mainPanel = new FlowLayoutContainer();

        progressBar = new ProgressBar(new ProgressBarCell());
        progressBar.setIncrement(1000);
        progressBar.setWidth(338);
        mainPanel.add(progressBar);

        add(mainPanel);
    }

    @Override
    protected void onButtonPressed(TextButton textButton) {
        super.onButtonPressed(textButton);
        // Both RPC callbacks are empty, so the outcome of the stop request is not reported in this
        // dialog.
        if (path == null)
            StimateUIEventBus.getInstance().fireEvent(new InterruptActionByStatusBarCancelButtonEvent());
        else
            rpc.stopProcess(path, new BaseAsyncCallback<Void>() {
                @Override
                public void success(Void result) {

                }

                @Override
                public void failure(Throwable caught) {

                }
            });
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public static StimateProgressBar getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Resets the bar and rebuilds the panel as one section widget per name, each with a bottom
     * margin, followed by a rule and the bar itself. Section i therefore sits at widget index i,
     * which setActiveSection relies on.
     */
    public void addSections(List<String> sections) {
        progressBar.reset();
        mainPanel.clear();
        for (String section : sections) {
            mainPanel.add(new StimateProgressBarSection(section), new MarginData(0, 0, 10, 0));
        }
        mainPanel.add(new HTML("<hr>"));
        mainPanel.add(progressBar);
        forceLayout();
    }

    /**
     * Marks section index-1 done and section index active. With three sections, index 0 activates
     * the first section only. Index 3 marks the third section done and lands on the rule, which
     * the instanceof check skips, so passing the section count finishes all stages.
     */
    public void setActiveSection(int index) {
        if (index > 0) {
            Widget widget = mainPanel.getWidget(index - 1);
            if (widget != null && widget instanceof StimateProgressBarSection)
                ((StimateProgressBarSection) widget).setAsDone();
        }
        Widget widget = (index < mainPanel.getWidgetCount()) ? mainPanel.getWidget(index) : null;
        if (widget != null && widget instanceof StimateProgressBarSection)
            ((StimateProgressBarSection) widget).setAsActive();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The fraction is value divided by count: value 3 with count 12 gives 0.25. A count of zero
     * makes the double division give infinity, or NaN when value is also 0.
     */
    public void updateProgress(int value){
        progressBar.updateProgress((double) value / count, getLabel());
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Shows the bar if it is hidden, then updates its text. The label is also stored, so later
     * updateProgress calls redraw it.
     */
    public void setLabel(String label) {
        if (!progressBar.isVisible() ) {
            progressBar.show();
            progressBar.updateText(label);
        } else {
            progressBar.updateText(label);
        }
        this.label = label;
    }
}
