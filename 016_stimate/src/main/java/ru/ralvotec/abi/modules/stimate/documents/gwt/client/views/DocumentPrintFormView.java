/*
 * Wraps a reports tab panel for document print forms and puts a bold, non-wrapping caption label
 * at the front of that panel's toolbar. The panel fills the whole view. setLabelText changes the
 * caption and makes the toolbar measure and lay out again.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.StimateReportsTabPanel;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class DocumentPrintFormView extends CompositeLayout {
    private final Label label;
    private StimateReportsTabPanel reportsTabPanel;
    private final VerticalLayoutContainer container;

    public DocumentPrintFormView(StimateReportsTabPanel widget, TextButton... buttons) {
        label = new Label();
        container = new VerticalLayoutContainer();
        reportsTabPanel = widget;

        final Style labelStyle = label.getElement().getStyle();
        labelStyle.setProperty("fontFamily", AbiCommonResources.CSS.fontFamily());
        labelStyle.setProperty("fontSize", AbiCommonResources.CSS.fontSizeSmall());
        labelStyle.setProperty("whiteSpace", "nowrap");
        labelStyle.setFontWeight(Style.FontWeight.BOLD);
        labelStyle.setColor("#15428b");
        // A 5-pixel left margin separates the caption from the toolbar edge.
        label.setLayoutData(new BoxLayoutContainer.BoxLayoutData(new Margins(0, 0, 0, 5)));
        // Index 0 puts the caption before any existing toolbar items.
        widget.getToolBar().insert(label, 0);
        container.add(widget, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        initWidget(container);
    }

    public void setLabelText(String text) {
        // Null becomes an empty caption instead of being passed to the label.
        label.setText(Strings.isNullOrEmpty(text) ? "" : text);
        // The caption width changes with its text. So the cached toolbar sizes are dropped before
        // layout is forced; otherwise the items keep their old positions.
        reportsTabPanel.getToolBar().clearSizeCache();
        reportsTabPanel.getToolBar().forceLayout();
    }


}
