/*
 * Handles books/SetupDeclinations by opening a modal dialog for editing the case forms of
 * surnames, first names or patronymics. The user picks the kind in a combo box and edits in a
 * grid. Grid loads and saves go through a RecordSetControl whose books/HandleTable requests carry
 * the ObjType currently held in the shared tableMetadata. Changing the combo value rewrites that
 * ObjType and reloads. Every handle call rebuilds the widget fields, and ghr drops the previous
 * call's listeners first. Closing the dialog releases the RefBookSelectDialog section id and
 * resumes with an empty parameter.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class SetupDeclinationsHandler implements StimateIntermadiateResponseHandler {
    private static final StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("books" , "SetupDeclinations");
    /**
     * Object type codes for the three name kinds; VALUES pairs the same codes with the captions
     * shown in the combo box.
     */
    private static final String NAME_OBJTYPE= "5003";
    private static final String SURNAME_OBJTYPE= "5004";
    private static final String PATRONYMIC_OBJTYPE= "5008";
    /**
     * Combo box choices in display order; entry 0, surnames with code 5004, is selected when the
     * dialog opens and matches the ObjType set in initTable.
     */
    private static final RecordValue[] VALUES = { new RecordValue("5004","Фамилии"),
            new RecordValue("5003","Имена"), new RecordValue("5008","Отчества") };
    /**
     * Record fields for the table; only Name and the four case columns get grid columns, so ID and
     * Code are loaded but not displayed.
     */
    private static final String[] FIELDS = { "ID", "Code", "Name", "Genitive", "Dative", "Accusative", "Ablative" };

    /**
     * These fields are replaced on each handle call; the request builder, actions and listeners
     * read them, so they act on the latest dialog's objects.
     */
    private SimpleTableMetadata tableMetadata;
    private RecordSetContext<SimpleTableMetadata> context;
    private RecordSetControl control;
    private GridRecordSetView2 gridView;
    private VerticalLayoutContainer container;
    private StimateField typeComboBox;
    /**
     * Collects the dialog-hide and combo value-change registrations so that a single removeHandler
     * call drops both.
     */
    private final GroupingHandlerRegistration ghr;

    public SetupDeclinationsHandler() {
        ghr = new GroupingHandlerRegistration();
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
                       StimateIntermediateResponseHandlerCallback callback)
    {
        // Removes listeners left by an earlier call before new widgets are made; after this, an
        // earlier dialog's hide no longer completes its callback.
        ghr.removeHandler();
        container = new VerticalLayoutContainer();
        StimateDialog dialog = new StimateDialog();
        dialog.setModal(true);
        dialog.setHideOnButtonClick(true);
        dialog.setPredefinedButtons(StimateDialogButtons.StimatePredefinedButton.CLOSE);
        dialog.setHeadingText("Склонения имён");
        // Must run before setWidget, because it fills container, and before the setValue below,
        // which needs typeComboBox.
        initWidgets();
        dialog.setWidget(container);
        // Resumes with EMPTY whenever the dialog hides; only the CLOSE button is offered, so no
        // user choice is reported back.
        ghr.add(dialog.addStimateDialogHideHandler(event -> {
            RefBookSelectDialog.releaseSectionId();
            callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
        }));
        // Caps the dialog at 800 by 500 px and shrinks it to the root panel when that is smaller;
        // for example, a 640 px wide page gives a width of 640px.
        dialog.setSize(Math.min(800, RootPanel.get().getOffsetWidth()) + "px",
                Math.min(500, RootPanel.get().getOffsetHeight()) + "px");
        // Selects surnames, matching initTable's ObjType. The false argument is the fireEvents
        // flag in GWT's HasValue convention, so onComboBoxChange is not expected to reload here.
        typeComboBox.setValue(VALUES[0], false);
        dialog.show();
    }

    /**
     * Each action is a method reference bound to control at this point, so this must run only
     * after initTable assigns control.
     */
    private ActionsList createActions() {
        return ActionsBuilder
                .create()
                .action("save", control::saveRecord)
                .hint("Сохранить").icon(DefaultResources.INSTANCE.iconSave()).hotkey("Ctrl+S")
                .action("delete", control::deleteRecords)
                .hint("Удалить").icon(DefaultResources.INSTANCE.remove()).hotkey("Ctrl+Del")
                .action("create", control::createRecord)
                .hint("Новая запись").icon(CommonResources.$.actionCreate()).hotkey("Insert")
                .action("rejectChanges", control::rejectChanges)
                .hint("Отменить изменения").icon(DefaultResources.INSTANCE.iconCancel())
                .buildActionsList();
    }

    /**
     * Builds the objects in dependency order: metadata, context, request builder, control,
     * actions, menu and grid view. It then adds the grid under the combo box to fill the remaining
     * space.
     */
    private void initTable() {
        tableMetadata = new SimpleTableMetadata();
        tableMetadata.setObjType(SURNAME_OBJTYPE);
        tableMetadata.setFields(FIELDS);
        GridMetadata grid = new GridMetadata();
        // Name, the nominative form, is read-only; the four other case columns are editable, and
        // every column is sortable and 150 px wide.
        grid.setColumns(new ColumnMetadata[]{
                new StimateFieldMetadataBuilder()
                        .id("Name").fieldName("Name").header("Именительный").dataType(1).editable(false).sortable(true).width(150).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .id("Genitive").fieldName("Genitive").header("Родительный").dataType(1).editable(true).sortable(true).width(150).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .id("Dative").fieldName("Dative").header("Дательный").dataType(1).editable(true).sortable(true).width(150).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .id("Accusative").fieldName("Accusative").header("Винительный").dataType(1).editable(true).sortable(true).width(150).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .id("Ablative").fieldName("Ablative").header("Творительный").dataType(1).editable(true).sortable(true).width(150).asColumnMetadata()
        });
        tableMetadata.setGrid(grid);
        context = new RecordSetContext<SimpleTableMetadata>(tableMetadata);
        // Creation is turned off, so updateActions never enables the create action for this table.
        context.setCanCreateRecords(false);
        // addCommonParameters reads tableMetadata when each request is built, so an ObjType
        // changed by onComboBoxChange reaches the following reload.
        RpcRequestBuilder requestBuilder = new RpcRequestBuilder("books", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request)
                        .addParameter("ObjType", tableMetadata.getObjType());
            }
        };
        control = new RecordSetControl(requestBuilder, context);
        // The list of actions is stored before the menu is made, because createMenu takes save and
        // rejectChanges from this same list.
        context.setActions(createActions());
        context.setActionsUpdater(this::updateActions);
        context.setMenu(createMenu(context.getActions()));
        // The grid view uses the control's loader, and setView then links the control back to the
        // view.
        gridView = new GridRecordSetView2(control.getStimateLoader(), context, new RecordSetGridColumnConfigsFactory());
        gridView.setBorders(true);
        control.setView(gridView);
        container.add(gridView, new VerticalLayoutContainer.VerticalLayoutData(1, 1, new Margins(3, 0, 0, 0)));
    }

    /**
     * The combo box lists VALUES. It accepts no typed text, cannot be blank, and its value-change
     * listener is tracked in ghr.
     */
    private void initTypeComboBox() {
        ColumnMetadata comboBoxMetadata = new StimateFieldMetadataBuilder()
                .fieldName("type").id("type").editable(true).editStyle(EditStyle.comboBox).dataType(5).values(VALUES).asColumnMetadata();
        typeComboBox = new StimateField(comboBoxMetadata);
        typeComboBox.setWidth(300);
        ghr.add(typeComboBox.addValueChangeHandler(this::onComboBoxChange));
        typeComboBox.setEditable(false);
        typeComboBox.setFinishEditOnSelect(true);
        typeComboBox.setAllowBlank(false);
        // A size of -1 lets the combo keep its own size, while the grid added later takes the
        // remaining height.
        container.add(typeComboBox, new VerticalLayoutContainer.VerticalLayoutData(-1, -1));
    }

    private void initWidgets() {
        initTypeComboBox();
        initTable();
    }

    /**
     * Switches the table to the chosen kind; for example, choosing code 5003 makes the next
     * HandleTable requests carry ObjType 5003, then reloads the grid.
     */
    private void onComboBoxChange(ValueChangeEvent<RecordValue> e) {
        tableMetadata.setObjType(e.getValue().getId());
        control.reload();
    }

    /**
     * All actions are disabled for a read-only context or a selected group record. Otherwise, with
     * an unsaved change, save and rejectChanges need a selected record while create and delete are
     * off. With no change, delete follows canDeleteRecords and create stays off because creation
     * is disabled.
     */
    private void updateActions(ActionsList actions) {
        final Record active = control.getSelectedItem();
        final boolean notNull = active != null;
        if(!context.isEditable() || (notNull && active.isGroup())) {
            actions.disable();
        } else {
            actions.enable();
            final boolean modified    = control.hasModifiedOrNewRecord();
            final boolean selected    = control.canDeleteRecords(control.getSelectedItems());
            final boolean creatable   = context.isCanCreateRecords();
            actions.get("create"       ).setEnabled(!modified && creatable);
            actions.get("delete"       ).setEnabled(!modified && selected);
            actions.get("save"         ).setEnabled( modified && notNull);
            actions.get("rejectChanges").setEnabled( modified && notNull);
        }
    }

    /**
     * The context menu holds only save and rejectChanges, taken from the same action objects as
     * the other actions.
     */
    private LoadableAbiMenu createMenu(ActionsList actions) {
        LoadableAbiMenu menu = new LoadableAbiMenu();
        actions.get("save").addTo(menu);
        actions.get("rejectChanges").addTo(menu);
        return menu;
    }
}
