/*
 * Shows the electronic signatures stored for one object and the check result of the selected one.
 * load() fetches the list by id and object type, fills the upper grid and selects the first row.
 * Each selection then asks the server to validate that signature against the document data kept
 * since construction, and the reply fills the property grid, the result text and the differences
 * tab. The toolbar saves or deletes the selected signature and refreshes the list, while
 * needReload, shared by load(), setSignChanged() and the show handler, decides whether showing the
 * view reloads it.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.execution.DeferredMultiFileAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.gateway.audit.model.ObjectsDifference;
import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.audit.model.SignProperty;
import ru.ralvotec.abi.gateway.audit.model.ValidationResult;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SignRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SignRpcAsync;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * The view is itself the select handler of all three toolbar buttons and tells them apart in
 * onSelect.
 */
public class SignsView extends CompositeLayout implements SelectEvent.SelectHandler {
    /**
     * Generated GXT accessors that bind grid columns and store keys to the model properties named
     * in the interfaces at the end of the class.
     */
    private static final SignErrorProperties signErrorProperties = GWT.create(SignErrorProperties.class);
    private static final SignPropertyProperties signPropertyProperties = GWT.create(SignPropertyProperties.class);
    private static final SignInfoProperties signProperties = GWT.create(SignInfoProperties.class);

    private final SignRpcAsync signRpc = SignRpc.Async;
    /**
     * id and objType choose which signatures getSigns returns; token, canDelete and lockStatus are
     * only passed to the delete call.
     */
    private String id;
    private String objType;
    private String token;
    private String canDelete;
    private String lockStatus;

    private TextButton saveButton;
    private TextButton deleteButton;
    private TextButton refreshButton;
    
    private TextArea validResultTextArea;
    
    private ListStore<SignInfo> signsStore;
    private Grid<SignInfo> signsGrid;
    private ListStore<SignProperty> signPropStore;
    private Grid<SignProperty> signPropGrid;
    private ListStore<ObjectsDifference> signErrorStore;
    private Grid<ObjectsDifference> signErrorGrid;
    
    /**
     * Sent unchanged with every validation request, so each signature is checked against the same
     * document data.
     */
    private String documentDataBase64;    
    /**
     * Starts true so that the first show of the view loads the list.
     */
    private boolean needReload = true;

    /**
     * Builds the layout from the inside out; the detail grids and the text area are created before
     * the signs grid because its selection handler and load() both clear them.
     */
    public SignsView(String id, String objType, String documentDataBase64, String token, String canDelete, String lockStatus) {
        this.id = id;
        this.objType = objType;
        this.documentDataBase64 = documentDataBase64;
        this.token = token;
        this.canDelete = canDelete;
        this.lockStatus = lockStatus;
        
        VerticalLayoutContainer signContentLayout = new VerticalLayoutContainer();
        // Width 1 means the full width; height -1 takes the label's own height, and the grid below
        // with height 1 gets all the rest.
        signContentLayout.add(new Label("Содержимое подписи"), new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(5, 10, 5, 10)));
        signContentLayout.add(createSignPropertiesGrid(), new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        signContentLayout.addStyleName(AbiCommonResources.CSS.toolbarBackground());

        VerticalLayoutContainer validResultLayout = new VerticalLayoutContainer();
        validResultLayout.add(new Label("Результат проверки подписи"), new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(5, 10, 5, 10)));
        validResultLayout.add(validResultTextArea = new TextArea(), new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        validResultTextArea.setReadOnly(true);
        validResultLayout.addStyleName(AbiCommonResources.CSS.toolbarBackground());

        HorizontalLayoutContainer signDetailLayout = new HorizontalLayoutContainer();
        // The property grid gets 60% of the width and the validation text 40%.
        signDetailLayout.add(signContentLayout, new HorizontalLayoutContainer.HorizontalLayoutData(0.6, 1, new Margins(0, 5, 5, 5)));
        signDetailLayout.add(validResultLayout, new HorizontalLayoutContainer.HorizontalLayoutData(0.4, 1, new Margins(0, 5, 5, 0)));
        signDetailLayout.addStyleName(AbiCommonResources.CSS.toolbarBackground());

        AbiTabPanel aboutSignTabPanel = new AbiTabPanel(GWT.create(AbiTabPanel.AbiPlainTabPanelBottomAppearance.class));
        aboutSignTabPanel.add(signDetailLayout, new TabItemConfig("Состав подписи"));
        aboutSignTabPanel.add(createSignErrorsGrid(), new TabItemConfig("Ошибки образа"));
        
        VerticalLayoutContainer mainLayout = new VerticalLayoutContainer();
        mainLayout.add(createControlsBar(), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        // After the toolbar takes its natural height, the signs grid and the tab panel each get
        // half of the remaining height.
        mainLayout.add(createSignsGrid(), new VerticalLayoutContainer.VerticalLayoutData(1, 0.5, new Margins(0, 0, 10, 0)));
        mainLayout.add(aboutSignTabPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 0.5));
        mainLayout.addStyleName(AbiCommonResources.CSS.toolbarBackground());

        
        initWidget(mainLayout);
        aboutSignTabPanel.forceLayout();

        // Reloads on show only while the list is marked stale, so showing the view again without a
        // change keeps the current list and selection.
        addShowHandler(e -> {
            if(needReload){          
                load();
            }
        });
    }
    
    // Загружает список подписей; needReload сбрасывается после загрузки, чтобы не перезагружать при каждом показе
    public void load(){
        // On success the list and details are cleared and refilled; selecting the first row fires
        // the grid's selection handler, which starts validation of that signature.
        StimateAsyncCall.doCall(() -> signRpc.getSigns(id, objType, new StimateAsyncResponseCallback<SignInfo[]>(this) {            
            @Override
            protected void success(StimateAsyncResponse<SignInfo[]> result) {
                signsStore.clear();
                clearSignData();
                signsStore.addAll(Arrays.asList(result.getResult()));
                if(signsStore.size() > 0) {
                    // The false argument replaces any existing selection instead of adding to it.
                    signsGrid.getSelectionModel().select(0, false);
                }
                // Reset only in the success branch, so after a failed call the flag stays true and
                // the next show tries again.
                needReload = false;
            }
        }));
    }
    
    @Override
    public void onSelect(SelectEvent event) {
        // Buttons are matched by identity against the three fields created in createControlsBar.
        Object button = event.getSource();
        if(button == saveButton) {
            saveSign();
        } else if(button == deleteButton) {
            deleteSign();
        } else if(button == refreshButton) {
            load();
        }
    }
    
    /**
     * Only marks the list stale; nothing is fetched until the next show or a press of the refresh
     * button.
     */
    public void setSignChanged(){
        needReload = true;
    }

    /**
     * Empties the three detail widgets but leaves the signature list as it is.
     */
    private void clearSignData() {
        signErrorStore.clear();
        signPropStore.clear();
        validResultTextArea.clear();
    }
    
    private ToolBar createControlsBar() {
        saveButton = new TextButton();
        saveButton.addSelectHandler(this);
        saveButton.setIcon(DefaultResources.INSTANCE.iconSave());
        saveButton.setToolTip("Сохранить цифровую подпись");
        
        deleteButton = new TextButton();
        deleteButton.addSelectHandler(this);
        deleteButton.setIcon(DefaultResources.INSTANCE.remove());
        deleteButton.setToolTip("Удалить подпись из базы данных");

        refreshButton = new TextButton();
        refreshButton.setToolTip("Обновить список");
        refreshButton.addSelectHandler(this);
        refreshButton.setIcon(DefaultResources.INSTANCE.sync());

        ToolBar buttonBar = new ToolBar();
        buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.START);
        buttonBar.add(saveButton);
        buttonBar.add(deleteButton);
        buttonBar.add(new SeparatorToolItem());
        buttonBar.add(refreshButton);
        buttonBar.add(new SeparatorToolItem());
        
        // Save and delete stay disabled until a selection event turns them on; refresh is never
        // disabled.
        setEnabledControls(false);
        
        return buttonBar;
    }
    
    private Grid<?> createSignErrorsGrid() {
        // Rows are keyed by their text property, the same value shown as the node name.
        signErrorStore = new ListStore<>(signErrorProperties.key());
        List<ColumnConfig<ObjectsDifference, ?>> columns = new ArrayList<>();
        columns.add(new ColumnConfig<>(signErrorProperties.nodeName(), 200, "Название узла"));
        columns.add(new ColumnConfig<>(signErrorProperties.value(), 200, "Новое значение"));
        columns.add(new ColumnConfig<>(signErrorProperties.signedValue(), 200, "Подписанное значение"));

        signErrorGrid = new Grid<>(signErrorStore, new ColumnModel<ObjectsDifference>(columns));
        signErrorGrid.getView().setAutoFill(true);
        signErrorGrid.getView().setStripeRows(true);
        signErrorGrid.getView().setColumnLines(true);
        
        return signErrorGrid;
    }


    private Grid<?> createSignPropertiesGrid() {
        signPropStore = new ListStore<>(signPropertyProperties.key());
        List<ColumnConfig<SignProperty, ?>> columns = new ArrayList<>();
        // With auto fill the columns are stretched to the grid width, so the widths 1 and 2 act
        // only as a one-to-two proportion.
        columns.add(new ColumnConfig<>(signPropertyProperties.name(), 1, "Поле"));
        ColumnConfig<SignProperty, String> valueColumn = new ColumnConfig<>(signPropertyProperties.value(), 2, "Значение");
        columns.add(valueColumn);

        signPropGrid = new Grid<>(signPropStore, new ColumnModel<SignProperty>(columns));
        signPropGrid.getView().setAutoExpandColumn(valueColumn);
        signPropGrid.getView().setAutoFill(true);
        signPropGrid.getView().setStripeRows(true);
        signPropGrid.getView().setColumnLines(true);
        signPropGrid.setBorders(true);
        
        return signPropGrid;
    }
    
    private Grid<?> createSignsGrid() {
        signsStore = new ListStore<>(signProperties.key());
        List<ColumnConfig<SignInfo, ?>> columns = new ArrayList<>();
        columns.add(new ColumnConfig<>(signProperties.time(), 200, "Время подписи"));
        columns.add(new ColumnConfig<>(signProperties.user(), 200, "Пользователь"));
        ColumnConfig<SignInfo, String> definitionColumnConfig;
        columns.add(definitionColumnConfig = new ColumnConfig<>(signProperties.text(), 200, "Описание"));
        
        
        signsGrid = new Grid<>(signsStore, new ColumnModel<SignInfo>(columns), new GridView(((AbiGrid.AbiGridAppearance) GWT.create(AbiGrid.AbiGridAppearance.class))));
        // Single selection means getSelectedItem names the one row that save, delete and
        // validation all act on.
        signsGrid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        // Each selection change enables or disables the buttons by whether a row is selected,
        // clears the old details and requests validation of the new row.
        signsGrid.getSelectionModel().addSelectionHandler(event -> {
            setEnabledControls(event.getSelectedItem() != null);
            clearSignData();
            fillSignData();
        });
        signsGrid.getView().setAutoExpandColumn(definitionColumnConfig); // NOPMD signsGrid не null
        signsGrid.getView().setStripeRows(true);
        signsGrid.getView().setColumnLines(true);
        signsGrid.getView().setEmptyText("Подписи отсутствуют");
        
        return signsGrid;
    }
    
    @SuppressWarnings("PMD")
    private void deleteSign() {
        SignInfo selected = null;
        if ((selected = signsGrid.getSelectionModel().getSelectedItem()) != null) {
            SignInfo finalSelected = selected;
            Application.getWorkspace().confirm("Подтверждение", "Удалить выбранную электронную подпись?", () -> 
                StimateAsyncCall.doCall(() -> signRpc.deleteSign(finalSelected.getId(), calculateState(canDelete, lockStatus), token, new StimateAsyncResponseCallback<Void>() {
                    @Override
                    protected void success(StimateAsyncResponse<Void> result) {
                        SignsView.this.load();
                    }
                })));
        }
    }
    
    /**
     * Encodes which of the two strings are present as bits: canDelete gives 1 and lockStatus gives
     * 2, so canDelete alone yields "1", lockStatus alone "2", both "3", and neither returns null
     * instead of "0".
     */
    private String calculateState(String canDelete, String lockStatus) {
        if(canDelete != null || lockStatus != null) {
            int iCanDelete = canDelete == null ? 0 : 1;
            int iLockStatus = lockStatus == null ? 0 : 2;
            return Integer.toString(iCanDelete | iLockStatus);
        } else
            return null;
    }
    
    /**
     * Sends the selected signature id with the document data for validation; selected is captured
     * so the reply can be compared with the selection current at arrival.
     */
    private void fillSignData() {
        SignInfo selected;
        if ((selected = signsGrid.getSelectionModel().getSelectedItem()) != null) {
            clearSignData();
            signRpc.validateSign(selected.getId(), documentDataBase64, new BaseAsyncCallback<ValidationResult>(this) {
                @Override
                protected void success(ValidationResult result) {
                    // A reply for a signature that is no longer selected (reselection or list
                    // reload) is ignored.
                    if (signsGrid.getSelectionModel().getSelectedItem() != selected) {
                        return;
                    }
                    // Marks the row red when the signature fails validation and resets the color
                    // when it passes.
                    signsGrid.getView().getRow(selected).getStyle().setColor(result.isSignatureValid() ? "" : "red");
                    // The detail stores are cleared before the response arrays are added, so
                    // several replies for the same selection do not mix their rows.
                    clearSignData();
                    validResultTextArea.setValue(result.getText());
                    signPropStore.addAll(Arrays.asList(result.getSignProperties()));
                    signErrorStore.addAll(Arrays.asList(result.getDifferences()));
                }
            });
        }
    }
    
    /**
     * Asks the server to save the selected signature, with its text, and its image as files;
     * without a selection nothing is sent.
     */
    private void saveSign() {
        SignInfo selected;
        if ((selected = signsGrid.getSelectionModel().getSelectedItem()) != null) {
            signRpc.saveSignAndImageAsFiles(selected.getId(), selected.getText(), new DeferredMultiFileAsyncCallback());
        }
    }
    
    /**
     * Covers only save and delete, because refresh must work even when the list is empty.
     */
    private void setEnabledControls(boolean enabled) {
        saveButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }
    
    /**
     * Both the key and the node name read text; value2 is shown as the new value and value1 as the
     * signed value.
     */
    public interface SignErrorProperties extends PropertyAccess<ObjectsDifference> {        

        @Editor.Path("text")
        ModelKeyProvider<ObjectsDifference> key();

        @Editor.Path("text")
        ValueProvider<ObjectsDifference, String> nodeName();
        
        @Editor.Path("value2")
        ValueProvider<ObjectsDifference, String> value();
        
        @Editor.Path("value1")
        ValueProvider<ObjectsDifference, String> signedValue();
    }
    
    /**
     * Property rows are keyed by name, the same value shown in the first column.
     */
    public interface SignPropertyProperties extends PropertyAccess<SignProperty> {        

        @Editor.Path("name")
        ModelKeyProvider<SignProperty> key();

        ValueProvider<SignProperty, String> name();

        ValueProvider<SignProperty, String> value();
    }
    
    /**
     * Signature rows are keyed by their id, which is also what validate, save and delete send to
     * the server.
     */
    public interface SignInfoProperties extends PropertyAccess<SignInfo> {
    

        @Editor.Path("id")
        ModelKeyProvider<SignInfo> key();
    
        ValueProvider<SignInfo, String> time();
        
        ValueProvider<SignInfo, String> user();

        ValueProvider<SignInfo, String> text();

        ValueProvider<SignInfo, Boolean> valid();
    }

}
