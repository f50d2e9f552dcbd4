/*
 * Serves as an abstract selectable view over a record-set view, for use in a reference-book select
 * dialog. The dialog opens at 800 by 600. supportSelection is the selection source, set by the
 * constructor or by setMainHasSupportSelection. getSelection turns the current record and all
 * selected records into record values. On a selection change, if the source is a grid-card view
 * that is showing its grid, a double-click handler is attached to that grid once. That handler
 * calls the injected force-complete callback, and it is removed again when the grid detaches.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.GridCardRecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.HasSupportSelection;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Выбираемое представление на основе гридкарда
 */
public abstract class SelectableViewGridCard extends ValidatingSelectableView implements ForceCompleteDialogCallback.HasForceCompleteDialogCallback {
    protected HasSupportSelection<Record> supportSelection;


    private HandlerRegistration doubleClickHandlerRegistration;
    private HandlerRegistration attachHandlerRegistration;
    private ForceCompleteDialogCallback forceCompleteDialogCallback;

    /**
     * This constructor leaves supportSelection null. setMainHasSupportSelection must be called
     * before getSelection or any selection change, or they fail with a NullPointerException.
     */
    public SelectableViewGridCard() {
    }

    public SelectableViewGridCard(HasSupportSelection<Record> supportSelection) {
        super(supportSelection);
        this.supportSelection = supportSelection;
    }

    public ForceCompleteDialogCallback getForceCompleteDialogCallback() {
        return forceCompleteDialogCallback;
    }

    @Override
    public RefBookSelectDialog.SelectionResult getSelection() {
        // The record id is the value and the title is the display text. A null or empty title
        // falls back to the id, so a record with id "15" and an empty title gives ("15", "15").
        Function<Record, RecordValue> converter =
                record -> new RecordValue(record.getRecordId(),
                        Strings.isNullOrEmpty(record.getTitle()) ? record.getRecordId() : record.getTitle());
        // The first argument is the single current item and the second is every selected item,
        // both converted the same way.
        return new RefBookSelectDialog.SelectionResult(converter.apply(supportSelection.getSelectedItem()), Lists.map(supportSelection.getSelectedItems(), converter).toArray(new RecordValue[0]));
    }

    @Override
    public Size getSize() {
        return new Size(800, 600);
    }

    @Override
    public void setForceCompleteDialogCallback(ForceCompleteDialogCallback forceCompleteDialogCallback) {
        this.forceCompleteDialogCallback = forceCompleteDialogCallback;
    }

    // задаёт основной источник выделения
    public void setMainHasSupportSelection(HasSupportSelection<Record> hasSupportSelection) {
        this.supportSelection = hasSupportSelection;
        // Selection-change handlers are set up for the new source, so later changes reach
        // onSelectionChange.
        initSelectionChangeHandlers(hasSupportSelection);
    }

    // по двойному клику в гриде только для чтения принудительно завершаем диалог
    @Override
    protected void onSelectionChange(SelectionChangedEvent<?> event) {
        super.onSelectionChange(event);
        if (supportSelection instanceof GridCardRecordSetView) {
            // Checking that the registration is null means the double-click handler is added only
            // once until a detach clears it.
            if (((GridCardRecordSetView)supportSelection).isGridShow() && doubleClickHandlerRegistration == null) {
                // The grid part of the view is looked up by the key "grid" and cast to
                // RecordSetGrid to get its underlying grid.
                final AbiGrid<?> grid = ((RecordSetGrid) ((GridCardRecordSetView) supportSelection).getView("grid")).asAbiGrid();
                doubleClickHandlerRegistration = grid.addDomHandler(clickEvent -> {
                    // All three conditions are checked at click time: a callback is set, something
                    // is selected and the grid is read-only. An editable grid, or a double click
                    // with nothing selected, does nothing.
                    if (forceCompleteDialogCallback != null && supportSelection.getSelectedItem() != null && grid.isReadOnly()) {
                        forceCompleteDialogCallback.onForceCompleteDialog();
                    }
                }, DoubleClickEvent.getType());
                // On detach the handler is removed and the field reset, so the next selection
                // change adds it again. This attach handler removes itself on detach as well.
                attachHandlerRegistration = grid.addAttachHandler(attachEvent -> {
                    if (!attachEvent.isAttached()) {
                        if (doubleClickHandlerRegistration != null) {
                            doubleClickHandlerRegistration.removeHandler();
                            doubleClickHandlerRegistration = null;
                        }
                        if (attachHandlerRegistration != null) {
                            attachHandlerRegistration.removeHandler();
                            attachHandlerRegistration = null;
                        }
                    }
                });
            }
        }
    }

}
