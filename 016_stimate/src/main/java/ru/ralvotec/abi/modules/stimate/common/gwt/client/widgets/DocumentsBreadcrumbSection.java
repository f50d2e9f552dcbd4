/*
 * One step of a breadcrumb path: a label with the title of the active record and a down arrow that
 * opens a dropdown grid of records. The section shares a RecordSetControl with other views. While
 * the dropdown is in use, its grid view is put into the control, so choices made there drive the
 * control. The control's own view is remembered and put back when the label is clicked or the
 * section leaves the page. Selection changes on the control retitle the label and close the
 * dropdown once a non-group record becomes active. Label clicks are published as
 * DocumentsBreadcrumbSectionClickEvent on a private bus.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style.Anchor;
import com.sencha.gxt.core.client.Style.AnchorAlignment;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueTitleProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ComponentMenu;
import ru.ralvotec.abi.workspace.gwt.client.resources.WorkspaceResources;

/**
 * Часть пути (строка и кнопка). Управляет показом списка
 */
@Deprecated
public final class DocumentsBreadcrumbSection implements DocumentsBreadcrumbSectionClickEvent.HasDocumentsBreadcrumbSectionClickEventHandlers, IsWidget {
    /**
     * Private to this section, so only handlers added through
     * addDocumentsBreadcrumbSectionClickEventHandler receive its click events.
     */
    private final EventBus eventBus = new SimpleEventBus();
    /**
     * Text of the separator label that addSeparator places in front of this section.
     */
    private static final String separator = " / ";
    private static final String EMPTY_DATA = "Данные не найдены";
    private final HorizontalPanel hp;
    private final Label label  = new Label();
    private final Image downArrow = new Image(WorkspaceResources.INSTANCE.downIcon());
    /**
     * True from the menu's onShow until its hide handler runs. It decides whether a selection
     * change may close the menu.
     */
    private boolean menuExpanded;
    private ComponentMenu<Component> menu;
    private final RecordSetControl recordSetControl;
    private final RecordSetContext<?> recordSetContext;
    /**
     * Non-null exactly while the menu's grid view is in the control. It then holds the control's
     * previous view, which restoreRSV puts back.
     */
    private RecordSetView2 lastRecordSetView;
    /**
     * Null only while the section is detached, so onLoad can tell whether the handler has to be
     * added again.
     */
    private com.google.web.bindery.event.shared.HandlerRegistration selectionChangedRegistration;

    public DocumentsBreadcrumbSection(RecordSetControl recordSetControl, RecordSetContext<?> recordSetContext) {
        this.recordSetControl = recordSetControl;
        this.recordSetContext = recordSetContext;
        // When the section leaves the page, any view it swapped into the shared record set control
        // is restored, so the control is not left pointing at a detached menu grid. The selection
        // handler is removed then and added again when the section returns to the page.
        hp = new HorizontalPanel() {
            @Override
            protected void onLoad() {
                super.onLoad();
                // The constructor has already registered the handler, so the first attach skips
                // this. After a detach has cleared it, a later attach registers again and
                // refreshes at once, so the label catches up on selections made in the meantime.
                if (selectionChangedRegistration == null) {
                    selectionChangedRegistration = recordSetControl.addSelectionChangedHandler(e -> onSelectionChanged());
                    onSelectionChanged();
                }
            }

            @Override
            protected void onDetach() {
                super.onDetach();
                restoreRSV();
                if (selectionChangedRegistration != null) {
                    selectionChangedRegistration.removeHandler();
                    selectionChangedRegistration = null;
                }
            }
        };
        Record record = recordSetContext.getActiveRecord();
        // With no active record the label shows the "data not found" text instead of a title.
        label.setText(record == null ? EMPTY_DATA : record.getTitle());
        label.addClickHandler(this::onLabelClicked);

        label.addStyleName(DetailsBreadcrumbResources.CSS.label());
        hp.add(label);
        downArrow.getElement().getStyle().setCursor(Style.Cursor.POINTER);
        downArrow.getElement().getStyle().setMarginTop(-1, Style.Unit.PX);
        hp.add(downArrow);

        // Registered in the constructor, so the label follows the selection even before the
        // section is first attached.
        selectionChangedRegistration = recordSetControl.addSelectionChangedHandler(e -> onSelectionChanged());

        // The menu is built on the first arrow click only. It opens under the arrow, with its
        // top-left corner at the arrow's bottom-left and offset 2 px down.
        downArrow.addClickHandler(e ->
                getMenu().show(((Widget) e.getSource()).getElement(), new AnchorAlignment(Anchor.TOP_LEFT, Anchor.BOTTOM_LEFT),
                        0, 2));
    }
    private void onSelectionChanged() {
        Record r = recordSetContext.getActiveRecord();
        label.setText(r == null ? EMPTY_DATA : r.getTitle());
        // A null or group record leaves an open menu showing. Only a non-group record closes it.
        if (menuExpanded) {
            if (menu != null && r != null && !r.isGroup())
                menu.hide();
        }
    }

    @Override
    public HandlerRegistration addDocumentsBreadcrumbSectionClickEventHandler(DocumentsBreadcrumbSectionClickEvent.DocumentsBreadcrumbSectionClickEventHandler handler) {
        return eventBus.addHandler(DocumentsBreadcrumbSectionClickEvent.TYPE, handler);
    }
    @Override
    public Widget asWidget() {
        return hp;
    }
    
    protected void addSeparator(String string) {
        Label separatorLabel = new Label(separator);
        separatorLabel.addStyleName(WorkspaceResources.CSS.contentPanelPathSeparator());
        // Index 0 puts the separator before the label and the arrow.
        hp.insert(separatorLabel, 0);
    }

    private void fireEvent(GwtEvent<?> event) {
        eventBus.fireEvent(event);
    }

    private ComponentMenu<Component> getMenu() {
        if (menu == null) {
            // The dropdown grid uses the control's loader and this section's context, and shows a
            // single headerless column, rtPath, 290 px wide.
            GridRecordSetView2 recordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext
                    , new RecordSetGridColumnConfigsFactory() {
                @Override
                public List<ColumnConfig<Record, ?>> createColumnConfigs(ColumnMetadata[] columnsMetadata) {
                    ColumnMetadata columnMetadata = new StimateFieldMetadataBuilder().header("Имя").fieldName("rtPath")
                            .width(290).asColumnMetadata();
                    return Collections.<ColumnConfig<Record, ?>>singletonList(new StimateColumnConfig(new RecordValueTitleProvider(columnMetadata.getFieldName()), columnMetadata, createRenderingCell(columnMetadata)));
                }
            }) {
                // Left empty, so the dropdown grid gets no cell editors.
                @Override
                public void initEditor(ColumnMetadata columnMetadata) {
                }
            };

            recordSetView.hideHeaders();
            recordSetView.asWidget().setSize("350px", "400px");
            // Removes the grid's context menu inside the dropdown.
            recordSetView.getGrid().setContextMenu(null);

            menu = new ComponentMenu<Component>((Component) recordSetView.asWidget()) {
                @Override
                protected void onAfterFirstAttach() {
                    super.onAfterFirstAttach();
                    // The view is swapped in on first attach and again on each show. swapInRSV
                    // ignores repeat calls, so the saved view stays the control's own.
                    swapInRSV(recordSetView);
                }

                @Override
                protected void onShow() {
                    super.onShow();
                    swapInRSV(recordSetView);
                    menuExpanded = true;
                }
            };
            menu.setIgnoreSourceWidget(true);
            // Hiding only clears the flag. The control keeps the menu's view until the label is
            // clicked or the section detaches.
            menu.addHideHandler(eh -> menuExpanded = false);
        }

        return menu;
    }

    private void onLabelClicked(ClickEvent e) {
        // The control gets its own view back before the event fires, so handlers see it in its
        // normal state.
        restoreRSV();
        fireEvent(new DocumentsBreadcrumbSectionClickEvent(this));
    }

    /**
     * Puts the menu's view into the control and remembers the control's own view, unless the
     * menu's view is already there.
     */
    private void swapInRSV(RecordSetView2 menuView) {
        // Without this guard a second call would save the menu's own view as the one to restore,
        // and the control's original view would be lost.
        if (lastRecordSetView == null) {
            lastRecordSetView = recordSetControl.getView();
            recordSetControl.setView(menuView);
        }
    }

    private void restoreRSV() {
        if (lastRecordSetView != null) {
            recordSetControl.setView(lastRecordSetView);
            lastRecordSetView = null;
        }

    }

    public RecordSetControl getRecordSetControl() {
        return recordSetControl;
    }
}
