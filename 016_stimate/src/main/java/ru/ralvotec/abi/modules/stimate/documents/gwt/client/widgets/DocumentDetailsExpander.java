/*
 * Row expander for a record grid. When a row is expanded it builds a tab panel with one grid
 * detail view for each detail metadata entry, each bound to the document id read from a fixed
 * column of the row. The panel is 150 pixels tall, can be dragged down with a minimum height of
 * 100, and lays itself out again when the selected tab changes. The field keeps only the panel
 * built most recently.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Resizable;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.RowWidgetExpander;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentGridDetailView;

public class DocumentDetailsExpander extends RowWidgetExpander<Record> {
    /**
     * Index into the record's data array where the document id sits; the text of that value
     * becomes the parent key of every detail context.
     */
    private final int indexOfIdField;
    private final DocumentDetailMetadata[] details;
    private final String sectionId;

    private TabPanel tabPanel;

    public DocumentDetailsExpander(int indexOfIdField, DocumentDetailMetadata[] details, String sectionId) {
        this.indexOfIdField = indexOfIdField;
        this.details = details;
        this.sectionId = sectionId;
    }

    @Override
    public Widget createRowWidget(Record model, int rowIndex) {
        if (model != null) {
            RecordValue id = model.getData()[indexOfIdField];

            VerticalLayoutContainer vlc = new VerticalLayoutContainer();
            // Uses the inline tab appearance, created through GWT.create.
            tabPanel = new AbiTabPanel((ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel.AbiTabPanelAppearance) GWT.create(ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel.AbiInlineTabPanelAppearance.class));
            // With null details the panel is still built and returned, just without any tabs.
            if (details != null) {
                for (DocumentDetailMetadata detail : details) {
                    TabItemConfig tabItemConfig = new TabItemConfig(detail.getCaption());
                    DocumentGridDetailView view = new DocumentGridDetailView(detail, DocumentContext.forDetails(detail.getObjType(), sectionId, id.getText()), null, false);
                    // Copies the expander's inherited editable flag into each view at the moment
                    // the row is built.
                    view.setEditable(editable);
                    tabPanel.add(view, tabItemConfig);
                }
            }
            tabPanel.setHeight(150);
            // Adds the grid appearance's expanded-row style to the panel.
            tabPanel.addStyleName(((AbiGrid.AbiGridAppearance.AbiGridStyle) grid.getView().getAppearance().styles()).rowExpanded());
            // This final local captures the panel for this row, because the field is overwritten
            // whenever another row is expanded.
            final TabPanel rowTabPanel = tabPanel;
            tabPanel.addSelectionHandler(new SelectionHandler<Widget>() {
                @Override
                public void onSelection(SelectionEvent<Widget> event) {
                    // Forces a layout pass when the selected tab changes, so the newly shown view
                    // is sized to the panel.
                    rowTabPanel.forceLayout();
                }
            });

            // Only the south edge is draggable, so the user can change the height but not the
            // width.
            Resizable resizable = new Resizable(tabPanel, new Resizable.Dir[] {Resizable.Dir.S});
            resizable.setMinHeight(100);

            // Width 1 fills the container's width and height -1 keeps the panel's own height.
            vlc.add(tabPanel, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
            return vlc;
        }
        // A null record gives no row widget.
        return null;
    }
}
