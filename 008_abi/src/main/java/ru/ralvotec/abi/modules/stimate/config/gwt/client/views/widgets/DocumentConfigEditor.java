/*
 * Builds the document configuration editor as a panel of seven tabs (fields, parameters, columns,
 * buttons, sections, print forms and statuses). Each editor is created lazily from a supplier
 * bound to the same document context. Selecting a tab refreshes the editor it shows, and
 * refreshEditor can be called from outside to refresh the current tab.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LazyTabPanel;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;

public class DocumentConfigEditor extends CompositeLayout implements LazyTabPanel.TabSelectionHandler<DocumentConfigEditor.DocumentConfigEditorTab> {

    private final LazyTabPanel<DocumentConfigEditorTab> tabPanel;

    public DocumentConfigEditor(final DocumentsConfigView.DocumentConfigContext documentConfigContext) {
        // The list order sets the tab order; each supplier runs only when LazyTabPanel needs its
        // tab.
        List<LazyTabPanel.TabDescription<DocumentConfigEditorTab>> tabs = Arrays.asList(
                new LazyTabPanel.TabDescription<>("Поля документа", () -> new DocumentFieldsEditor(documentConfigContext)),
                new LazyTabPanel.TabDescription<>("Параметры документа", () -> new DocumentConfigPropertiesEditor(documentConfigContext)),
                new LazyTabPanel.TabDescription<>("Настройка колонок", () -> new DocumentColumnsEditor(documentConfigContext)),
                new LazyTabPanel.TabDescription<>("Кнопки документов", () -> new DocumentButtonsEditor(documentConfigContext)),
                new LazyTabPanel.TabDescription<>("Доступные секции", () -> new DocumentSectionsEditor(documentConfigContext)),
                new LazyTabPanel.TabDescription<>("Печатные формы", () -> new DocumentFormsGridEditor(documentConfigContext)),
                new LazyTabPanel.TabDescription<>("Статусы документа", () -> new DocumentStatusEditor(documentConfigContext))
        );
        tabPanel = new LazyTabPanel<>(tabs, this);
        initWidget(tabPanel);
    }

    /**
     * Refreshes only the selected tab; other tabs that have already been built are left as they
     * are.
     */
    public void refreshEditor() {
        if (tabPanel != null) {
            tabPanel.getSelectedTab().refreshEditor();
        }
    }

    @Override
    public void onTabSelection(LazyTabPanel.TabSelectionEvent<DocumentConfigEditorTab> event) {
        refreshEditor();
    }

    /**
     * Contract for every tab editor: it must be a widget and reload its contents on refreshEditor.
     */
    public interface DocumentConfigEditorTab extends IsWidget {
        void refreshEditor();
    }
}
