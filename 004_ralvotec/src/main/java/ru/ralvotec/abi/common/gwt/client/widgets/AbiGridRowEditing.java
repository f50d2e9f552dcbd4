/*
 * Row editing for a GXT grid, started by a double-click, in which a column that has a cell but no
 * editor shows its rendered value as a read-only label inside the row editor. Hidden columns get
 * no widget when editing starts and are skipped when editing completes. createRowEditor keeps the
 * editor it creates, and that editor's appearance supplies the label style.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.widget.core.client.event.BeforeAddEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridRowEditing;

/**
 * Колонки без редактора просматриваются в виде значений.
 */
public class AbiGridRowEditing<M> extends GridRowEditing<M> {

    /**
     * Assigned in createRowEditor; doStartEditing reads its appearance for the label style, so a
     * label column requires the row editor to exist already.
     */
    private RowEditorComponent rowEditor;

    public AbiGridRowEditing(Grid<M> editableGrid) {
        super(editableGrid);

        this.setClicksToEdit(ClicksToEdit.TWO);

    }

    @Override
    protected <N, O> IsWidget doStartEditing(ColumnConfig<M, N> c, M value) {
        // Returning null gives a hidden column no widget in the row editor.
        if (c.isHidden()) {
            return null;
        }

        if (getEditor(c) == null) {
            if (c.getCell() != null) {
                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                ValueProvider<? super M, N> v = c.getValueProvider();
                N colValue = null;

                // When the store holds a record for this model, the value is read through the
                // record, so changes not yet committed to the model show in the label; otherwise
                // the value is read from the model.
                if (getEditableGrid().getStore().hasRecord(value)) {
                    colValue = getEditableGrid().getStore().getRecord(value).getValue(v);
                } else {
                    colValue = v.getValue(value);
                }
                // Renders with a null cell context into safe HTML, which is wrapped in a widget
                // that carries the row editor's label style.
                c.getCell().render(null, colValue, sb);
                HTML html = new HTML(sb.toSafeHtml());
                html.addStyleName(rowEditor.getAppearance().labelClass());
                return html;
            }
        }

        // Columns that have an editor, and editor-less columns that have no cell, fall through to
        // the standard editing.
        return super.doStartEditing(c, value);
    }

    @Override
    protected <N, O> void doCompleteEditing(ColumnConfig<M, N> c) {
        if (c.isHidden()) {
            return;
        }
        super.doCompleteEditing(c);
    }

    @Override
    protected RowEditorComponent createRowEditor() {
        // The reference is kept because doStartEditing needs the appearance of this editor.
        rowEditor = super.createRowEditor();
        
        
        // Сбрасываем LayoutData у добавляемых в редактор строки полей.
        rowEditor.getFieldContainer().addBeforeAddHandler(new BeforeAddEvent.BeforeAddHandler() {

            @Override
            public void onBeforeAdd(BeforeAddEvent event) {
                event.getWidget().setLayoutData(null);
            }
        });
        
        return rowEditor;
    }

}
