/*
 * Shows a modal dialog that saves the current document setup as a named template and lists the
 * existing templates in a grid. Construction builds the widgets and then starts loading templates
 * through the documents RPC service. The grid's context menu can delete the selected template,
 * which deletes and reloads in one batched call, or copy its name into the name field. Save sends
 * the name, both scope check boxes and the id from the master-record supplier, passes the returned
 * templates to the updater and closes the dialog. The dialog is masked during each server call,
 * and Save stays disabled while a load is pending.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.audit.model.ObjectsDifference;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplate;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplates;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsServiceAsync;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsRpcRequestBuilder;
import ru.ralvotec.common.shared.util.Lists;

public class DocumentTemplateDialog extends Dialog {
    /**
     * Generated accessors whose value providers feed the grid columns.
     */
    private static final DocumentTemplateProperties DOCUMENT_TEMPLATE_PROPERTIES = GWT.create(DocumentTemplateProperties.class);

    private final static DocumentsServiceAsync documentsRpc = DocumentsService.Async;
    private static final String CAPTION = "Новый шаблон";
    private static final String DEFAULT_TEMPLATE_NAME = "Новый шаблон";
    private static final String ALLUSERSCHECKBOX_TEXT = "Для всех пользователей";
    private static final String ALLWPCHECKBOX_TEXT = "Для всех рабочих мест";

    private final TextField nameField = new TextField();
    private final CheckBox allUsersCheckBox = new CheckBox();
    private final CheckBox allWpCheckBox = new CheckBox();
    private final Grid<DocumentTemplate> grid;
    private final TextButton saveButton = new TextButton("Сохранить");

    /**
     * Grid row picked through the replace menu item; its name is copied into the name field.
     */
    private DocumentTemplate  replaced;
    private final DocumentsRpcRequestBuilder requestBuilder;
    /**
     * Read only when Save is clicked, so the id matches the master record selected at that moment,
     * not when the dialog was built.
     */
    private final Supplier<String> selectedMasterRecordIdProvider;
    /**
     * Gets the fresh template list after a successful delete or save, so the caller can refresh
     * its own state.
     */
    private final Consumer<DocumentTemplates> templateUpdater;

    public DocumentTemplateDialog(
            final DocumentsRpcRequestBuilder requestBuilder
            , final Supplier<String> selectedMasterRecordIdProvider
            , final Consumer<DocumentTemplates> templateUpdater)
    {
        // These checks fail fast with NullPointerException before any widget is created.
        Preconditions.checkNotNull(requestBuilder);
        Preconditions.checkNotNull(selectedMasterRecordIdProvider);
        Preconditions.checkNotNull(templateUpdater);
        this.requestBuilder = requestBuilder;
        this.selectedMasterRecordIdProvider = selectedMasterRecordIdProvider;
        this.templateUpdater = templateUpdater;

        setHeadingText(CAPTION);
        setModal(true);
        setResizable(false);
        setClosable(true);
        setFocusWidget(nameField);
        setWidth(400);
        setHeight(300);

        saveButton.addSelectHandler(e -> saveTemplate());
        setPredefinedButtons(PredefinedButton.CLOSE);
        // Close is the only predefined button, and inserting Save at index 0 places it before
        // Close.
        getButtonBar().insert(saveButton, 0);

        nameField.setValue(DEFAULT_TEMPLATE_NAME);
        allUsersCheckBox.setBoxLabel(ALLUSERSCHECKBOX_TEXT);
        allWpCheckBox.setBoxLabel(ALLWPCHECKBOX_TEXT);

        grid = createGrid();

        final VerticalLayoutContainer container = new VerticalLayoutContainer();
        setWidget(container);
        // Layout data (1, -1) gives the name field full width at its natural height, while the
        // grid below gets (1, 1): full width and the remaining height.
        container.add(nameField, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.add(allUsersCheckBox);
        container.add(allWpCheckBox);
        container.add(grid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        // Loading starts last because its callback fills the grid's store, which must already
        // exist.
        loadTemplates();
    }

    private ColumnModel<DocumentTemplate> createColumnModel() {
        final List<ColumnConfig<DocumentTemplate, ?>> columns = new ArrayList<>();
        // Each column starts at 150 px, and auto-fill in createGrid stretches the columns to the
        // grid's width.
        columns.add(new ColumnConfig<>(DOCUMENT_TEMPLATE_PROPERTIES.name(), 150, "Наименование"));
        columns.add(new ColumnConfig<>(DOCUMENT_TEMPLATE_PROPERTIES.user(), 150, "Пользователь"));
        columns.add(new ColumnConfig<>(DOCUMENT_TEMPLATE_PROPERTIES.section(), 150, "Рабочее место"));
        return new ColumnModel<>(columns);
    }

    private Grid<DocumentTemplate> createGrid() {
        // Store keys come from each template's toString, so the store depends on that text being
        // distinct for each template.
        final Grid<DocumentTemplate> grid = new Grid<>(
                new ListStore<>(
                        documentTemplate -> documentTemplate.toString()
                )
                , createColumnModel()
        );

        grid.getView().setAutoFill(true);
        grid.getView().setStripeRows(true);
        grid.getView().setColumnLines(true);
        grid.setContextMenu(createGridMenu());
        // Single selection means the menu actions always act on at most one template.
        grid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        return grid;
    }

    private Menu createGridMenu() {
        final MenuItem deleteMenuItem = new MenuItem(
                "Удалить шаблон"
                , (SelectionHandler<MenuItem>) e -> deleteTemplate()
        );
        final MenuItem replaceMenuItem = new MenuItem(
                "Заменить шаблон"
                , (SelectionHandler<MenuItem>) e -> replaceTemplate()
        );
        final Menu menu = new Menu();
        menu.add(deleteMenuItem);
        menu.add(replaceMenuItem);
        // menu actions are only available when a template is selected
        menu.addBeforeShowHandler(e -> {
            // Recomputed each time the menu opens, so delete and replace are disabled when no row
            // is selected, e.g. on an empty grid.
            final boolean notNull = grid.getSelectionModel().getSelectedItem() != null;
            replaceMenuItem.setEnabled(notNull);
            deleteMenuItem.setEnabled(notNull);
        });
        return menu;
    }

    /**
     * Deletes the selected template and reloads the list in the same call. On success the grid is
     * refilled and unmasked and the updater is notified; on failure only the mask is removed.
     */
    private void deleteTemplate() {
        mask("Удаление...");
        // The delete request comes before the load request, so the list returned no longer
        // includes the deleted template.
        documentsRpc.getDocumentTemplates(
                new RpcRequest[]{
                        requestBuilder.createDeleteTemplateRequest(grid.getSelectionModel().getSelectedItem())
                        , requestBuilder.createLoadTemplatesRequest()
                }
                , new BaseAsyncCallback<DocumentTemplates>() {
                    @Override
                    protected void failure(Throwable caught) {
                        // Base error handling runs first, then unmask makes the dialog usable
                        // again.
                        super.failure(caught);
                        unmask();
                    }

                    @Override
                    protected void success(final DocumentTemplates result) {
                        onTemplatesLoaded(result);
                        templateUpdater.accept(result);
                    }
                }
        );
    }

    /**
     * Disables Save until the load finishes, whichever way it ends.
     */
    private void loadTemplates() {
        saveButton.setEnabled(false);
        mask("Загрузка...");
        documentsRpc.getDocumentTemplates(
                new RpcRequest[]{
                        requestBuilder.createLoadTemplatesRequest()
                }
                , new BaseAsyncCallback<DocumentTemplates>() {
                    @Override
                    protected void failure(Throwable caught) {
                        super.failure(caught);
                        // Save is re-enabled on failure too, so the user can still save without
                        // seeing the list.
                        saveButton.setEnabled(true);
                        unmask();
                    }

                    @Override
                    protected void success(final DocumentTemplates result) {
                        onTemplatesLoaded(result);
                    }
                }
        );
    }

    /**
     * Clearing first makes repeated loads replace the rows rather than append them; a null result
     * leaves the grid empty. A section such as "A" turns the heading into CAPTION + " (A)". An
     * empty section leaves the heading as it is.
     */
    private void onTemplatesLoaded(final DocumentTemplates documentTemplates) {
        grid.getStore().clear();
        if (documentTemplates != null) {
            if (!Strings.isNullOrEmpty(documentTemplates.getSection())) {
                setHeadingText(CAPTION + " (" + documentTemplates.getSection() + ")");
            }
            if (!Lists.isNullOrEmpty(documentTemplates.getItems())) {
                grid.getStore().addAll(Arrays.asList(documentTemplates.getItems()));
            }
        }
        // Runs for every result, including null, so the dialog never stays masked after a
        // successful response.
        saveButton.setEnabled(true);
        unmask();
    }

    private void replaceTemplate() {
        // Only reachable through the menu, which is enabled only while a row is selected, so the
        // selection is non-null here.
        replaced = grid.getSelectionModel().getSelectedItem();
        nameField.setValue(replaced.getName());
    }

    /**
     * Sends one save request built from the current field values.
     */
    private void saveTemplate() {
        mask("Сохранение...");
        documentsRpc.saveDocumentTemplates(
                requestBuilder.createSaveTemplateRequest(
                        nameField.getValue()
                        , allUsersCheckBox.getValue()
                        , allWpCheckBox.getValue()
                        , selectedMasterRecordIdProvider.get()
                )
                , new BaseAsyncCallback<DocumentTemplates>() {
                    @Override
                    protected void onAny(final DocumentTemplates result, final Throwable caught) {
                        if (caught == null) {
                            templateUpdater.accept(result);
                        }
                        // The dialog closes in both cases, so a failed save does not leave the
                        // dialog open.
                        hide();
                    }
                }
        );
    }

    public interface DocumentTemplateProperties extends PropertyAccess<ObjectsDifference> {
        @Editor.Path("name")
        ValueProvider<DocumentTemplate, String> name();

        @Editor.Path("section")
        ValueProvider<DocumentTemplate, String> section();

        @Editor.Path("user")
        ValueProvider<DocumentTemplate, String> user();
    }
}
