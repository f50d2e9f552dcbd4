/*
 * Builds the editable tree grid behind a document section's extended filter, where each row pairs
 * a filter parameter with a comparison operation and a value. Parameter metadata is loaded through
 * DocumentsService and turned into rows by fillProperyStore. That method also drops rows the
 * document has no field for and restores a previously saved DocumentFilter, including extra
 * condition rows. While the user edits, click and edit handlers keep each row's operation in step
 * with its value and add or remove condition rows. buildFilterFields then walks the rows in store
 * order and groups them into FilterField objects for the caller.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.event.BeforeStartEditEvent;
import com.sencha.gxt.widget.core.client.event.CellClickEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.SimpleComboBox;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.gateway.document.model.DocumentFilterMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.FilterExpression;
import ru.ralvotec.abi.gateway.document.model.FilterExpressionOperation;
import ru.ralvotec.abi.gateway.document.model.FilterField;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentsResources;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Property grid whose rows are ExtendedFilterProperty items. An operation column and an action
 * column are added to the base layout, and rows flagged as additional conditions can sit beside
 * the row for the same parameter.
 */
class ExtendedFilterGrid extends SimpleStimatePropertiesGrid<ExtendedFilterProperty> {
    /**
     * Short names of the standalone date bounds; isDateTo and isDateFrom compare against them, and
     * fillProperyStore never prunes rows carrying them.
     */
    private static final String DATE_TO_SHORTNAME = "КонечнаяДата";
    private static final String DATE_FROM_SHORTNAME = "НачальнаяДата";
    /**
     * Display data for every operation, shared by the cell renderer and the combo editor; an
     * operation missing from this map has no label, icon or description to render.
     */
    private static final Map<FilterExpressionOperation, OperationModel> OPERATIONS = new HashMap<>();
    /**
     * Both constants must match where ExtendedFilterGridColumnModelBuilder.build puts its columns:
     * the operation column is inserted at position 1, and the action column is appended, so index
     * 3 holds only while the base builder yields exactly two columns.
     */
    private static final int OPERATION_COLUMN_INDEX = 1;
    private static final int ACTION_COLUMN_INDEX = 3;

    static {
        // Each entry is label, icon and description; icons are HTML fragments that the renderers
        // insert without escaping, so they may hold character references.
        OPERATIONS.put(FilterExpressionOperation.NoOp, new OperationModel("", "&nbsp;", "Не учитывать"));
        OPERATIONS.put(FilterExpressionOperation.Equals, new OperationModel("=", "=", "Равно"));
        OPERATIONS.put(FilterExpressionOperation.NotEquals, new OperationModel("<>", "&#8800;", "Не равно"));
        OPERATIONS.put(FilterExpressionOperation.GreaterThen, new OperationModel(">", ">", "Больше"));
        OPERATIONS.put(FilterExpressionOperation.GreaterThenOrEquals, new OperationModel(">=", "&#10878;", "Больше или равно"));
        OPERATIONS.put(FilterExpressionOperation.LesserThen, new OperationModel("<", "<", "Меньше"));
        OPERATIONS.put(FilterExpressionOperation.LesserThenOrEquals, new OperationModel("<=", "&#10877;", "Меньше или равно"));

        // Text-matching operations, offered by getAvailableOperations only to string-like fields.
        OPERATIONS.put(FilterExpressionOperation.StartsWith, new OperationModel("a..", "a..", "Начинается с"));
        OPERATIONS.put(FilterExpressionOperation.Contains, new OperationModel("..a..", "..a..", "Содержит"));
        OPERATIONS.put(FilterExpressionOperation.EndsWith, new OperationModel("..a", "..a", "Заканчивается на"));

        // Null-check operations; they are always offered alongside Equals and NotEquals outside
        // interval bounds.
        OPERATIONS.put(FilterExpressionOperation.IsNull, new OperationModel("пусто", "&#9711;", "Пусто"));
        OPERATIONS.put(FilterExpressionOperation.NotIsNull, new OperationModel("не пусто", "&#11044;", "Не пусто"));
    }

    /**
     * Section id and object type select the server context in loadPropertyStore and form the
     * settings path via getPath.
     */
    private String sectionId;
    private String objType;
    /**
     * Document fields and columns used to prune rows without a matching field and to find a data
     * type when a parameter's type is -1.
     */
    private DocumentMetadata documentMetadata;

    /**
     * The store keys rows by getId and maps a null item to a null key; the column builder gets
     * null headers and widths, leaving them to the base builder.
     */
    ExtendedFilterGrid(String sectionId, String objType, DocumentMetadata documentMetadata) {
        super(
                new PropertyStore<ExtendedFilterProperty>(item -> (item != null ? item.getId() : null)),
                new ExtendedFilterGridColumnModelBuilder(null, null, null, null),
                getPath(sectionId, objType)
        );

        // Инициализация
        this.documentMetadata = documentMetadata;
        this.sectionId = sectionId;
        this.objType = objType;

        // Auto-commit writes editor changes straight into the models, so later reads of
        // getOperation and getValue see edited values without a separate commit step.
        getTreeStore().setAutoCommit(true);

        // Must run after super() has built the column model, because it fetches the operation
        // column by OPERATION_COLUMN_INDEX.
        createOperationEditor();

        // Clicks on the action column add or remove condition rows; the before-edit handler
        // refills the operation choices for the row being edited.
        addCellClickHandler(this::onCellClicked);
        getGridEditing().addBeforeStartEditHandler(this::onBeforeStartEdit);
    }

    /**
     * Joins the parts with single backslashes; for example objType "A" and sectionId "B" give
     * Documents\Params\A\B.
     */
    static String getPath(String sectionId, String objType) {
        return "Documents\\Params\\" + objType + "\\" + sectionId;
    }

    /**
     * Passes the grid's settings path so the value cell for each property is bound to this
     * section's parameters.
     */
    @Override
    protected ParamFieldCell createFieldCell(ExtendedFilterProperty prop) {
        return new ParamFieldCell(prop, path);
    }

    /**
     * Fetches filter metadata for the master context of this object type and section. The callback
     * fills the store, including any saved filter, and only then reports success to the caller.
     */
    @Override
    protected void loadPropertyStore(BaseStimatePropertiesGrid<ExtendedFilterProperty> propertiesGrid, AsyncCallback<Void> callback) {
        DocumentsService.Async.getExtendedFiltersMetadata(
                DocumentContext.forMaster(objType, sectionId),
                new ClientAsyncCallback<DocumentFilterMetadata>() {
                    @Override
                    protected void success(DocumentFilterMetadata result) {
                        fillProperyStore(result.getParams(), result.getFilter());
                        callback.onSuccess(null);
                    }
                });
    }

    /**
     * Condition rows skip the base implementation. A local result is built, keyed by the row's
     * store key and carrying the picked id, text and optional check state, and it is passed
     * straight to the callback.
     */
    @Override
    protected void setPropertyValue(
            ExtendedFilterProperty fp,
            String id,
            String text,
            Integer checkState,
            Integer listIndex,
            boolean textChanged,
            AsyncCallback<RecordValueFiltered> callback
    ) {
        if (fp.isAdditionalCondition()) {
            RecordValueFiltered result = new RecordValueFiltered(false);
            // The store key is what updateProperties later uses with findModelWithKey to locate
            // the row again.
            result.setId(getStore().getKeyProvider().getKey(fp));
            result.setObjRef(id);
            result.setText(text);
            if (checkState != null)
                result.setCheckState(checkState);

            callback.onSuccess(result);
            return;
        }

        super.setPropertyValue(fp, id, text, checkState, listIndex, textChanged, callback);
    }

    @Override
    protected void updateProperties(RecordValueFiltered result) {
        // A null result leaves every row untouched.
        if (result == null)
            return;

        String propertyId = result.getId();
        ExtendedFilterProperty prop = (propertyId != null ? getStore().findModelWithKey(propertyId) : null);

        // Only results without a selection list are applied; the row's value and check state are
        // replaced and the tree store refreshed. A result whose id matches no row is ignored.
        if (Lists.isNullOrEmpty(result.getSelection()) && prop != null) {
            prop.setValue(new RecordValue(result.getObjRef(), result.getText()));
            prop.setStateValue(StateBoxState.byOrder(result.getCheckState()));
            treeStore.update(prop);
        }
    }

    /**
     * After the base handling, a row whose check state changed and whose operation is still empty
     * or NoOp switches to its first real operation, so the checked parameter takes part in the
     * filter.
     */
    @Override
    protected void onStateValueChanged(StateValueChangedEvent event) {
        super.onStateValueChanged(event);

        ExtendedFilterProperty property = treeStore.findModel((ExtendedFilterProperty) event.getModel());
        // Rows with no available operations stay unchanged; findFirstNotNoOpOperation can also
        // return null, for example when the list holds only NoOp.
        if (property.isOperationNullOrNoOp() && !property.getOperations().isEmpty()) {
            FilterExpressionOperation firstNotNoOperation = findFirstNotNoOpOperation(property.getOperations());
            if (firstNotNoOperation != null) {
                property.setOperation(firstNotNoOperation);
                getStore().update(property);
            }
        }
    }

    /**
     * Only edits in the value column trigger the operation adjustment in onCompleteEditValue;
     * other columns get the base handling alone.
     */
    @Override
    protected void onCompleteEdit(CompleteEditEvent<ExtendedFilterProperty> event) {
        super.onCompleteEdit(event);

        Grid.GridCell cell = event.getEditCell();
        if (cell.getCol() == valueColumnIndex) {
            onCompleteEditValue(cell);
        }
    }

    /**
     * Convenience form for filling rows without restoring a saved filter, so default operations
     * are chosen from the current values.
     */
    void fillProperyStore(ParamMetadata[] paramMetadatas) {
        fillProperyStore(paramMetadatas, null);
    }

    /**
     * Fills rows from metadata, then sets operations and values row by row, then prunes rows the
     * document cannot filter on. A non-null filter clears every row's value first, so only saved
     * expressions supply values.
     */
    void fillProperyStore(ParamMetadata[] paramMetadatas, DocumentFilter filter) {
        // The helper builds the tree of ExtendedFilterProperty rows that the loop below reads back
        // through treeStore.
        PropertyGridHelper.fillProperyStore(this, paramMetadatas, ExtendedFilterProperty::new, true, true);

        // Saved expressions are indexed by parameter id; Collectors.toMap throws
        // IllegalStateException if two fields share a parameter id.
        Map<String, FilterExpression[]> fieldExpressions = Collections.emptyMap();
        boolean hasExtendedFilter = (filter != null);
        if (hasExtendedFilter && filter.getFields() != null) {
            fieldExpressions = Stream.of(filter.getFields()).collect(
                    Collectors.toMap(FilterField::getParamId, FilterField::getExpressions));
        }

        // Rows are queued here rather than removed inside the loop, so the loop does not remove
        // entries from the store while it walks treeStore.getAll().
        Queue<ExtendedFilterProperty> toRemove = new LinkedList<>();
        for (ExtendedFilterProperty property : treeStore.getAll()) {
            ParamMetadata metadata = property.getMetadata();
            String field = metadata.getFieldOrShortName();

            // A row is pruned only if the document lacks its field, it has no children, and it is
            // not a standalone date bound; group rows are pruned later if they end up empty.
            if (!this.documentMetadata.hasField(field) &&
                    !treeStore.hasChildren(property) &&
                    !isDateFromOrTo(property)) {
                toRemove.add(property);
                continue;
            }

            // The order of this list matters: index 0 becomes the default operation below, and the
            // editor shows the operations in this order.
            List<FilterExpressionOperation> availableOperations = getAvailableOperations(property);
            property.setOperations(availableOperations);
            // Condition rows are offered only when the row has some operation at all and passes
            // supportsAdditionalConditions.
            property.setSupportsAdditionalConditions(
                    !availableOperations.isEmpty() && supportsAdditionalConditions(property));

            if (hasExtendedFilter) {
                property.setValue(null);
            }

            // Default operation is the first available one. For plain fields that is NoOp; when no
            // filter is being restored, a non-settings row that already has a value gets the first
            // real operation instead, Equals for those fields.
            if (!availableOperations.isEmpty()) {
                property.setOperation(availableOperations.get(0));
                if (!hasExtendedFilter && !property.isSettingsParameter() && !property.isValueNullOrEmpty()) {
                    FilterExpressionOperation firstNotNoOp = findFirstNotNoOpOperation(property.getOperations());
                    if (firstNotNoOp != null) {
                        property.setOperation(firstNotNoOp);
                    }
                }
            }

            // A saved filter overrides the defaults: the first expression goes to the row itself,
            // and each later one becomes a condition row created from it.
            FilterExpression[] expressions = fieldExpressions.get(metadata.getId());
            if (!Lists.isNullOrEmpty(expressions)) {
                FilterExpression expression = expressions[0];

                property.setOperation(expressions[0].getOperation());
                property.setValue(new RecordValue(expression.getObjRef(), expression.getValue()));

                // append additional conditions
                for (int i = 1; i < expressions.length; i++) {
                    expression = expressions[i];

                    // Condition rows copy the parent's metadata and operation list, so
                    // buildFilterFields groups them under the same parameter id.
                    ExtendedFilterProperty condition = createAdditionalConditionPropertyFor(property);
                    condition.setValue(new RecordValue(expression.getObjRef(), expression.getValue()));
                    condition.setOperation(expression.getOperation());

                    appendConditionTo(property, condition);
                }
            }

            // A row left at NoOp but still holding a value gets an empty RecordValue, so the grid
            // shows no value for a parameter that is not being filtered.
            if (property.getOperation() == FilterExpressionOperation.NoOp && property.getValue() != null && !property.getValue().isNullOrEmpty()) {
                property.setValue(new RecordValue());
            }

            getTreeStore().update(property);
        }

        // Removing a child can leave its parent empty; a parent with no operations, no condition
        // support and no remaining children is queued too, so pruning walks up the tree until a
        // parent survives.
        while (!toRemove.isEmpty()) {
            ExtendedFilterProperty property = toRemove.poll();
            ExtendedFilterProperty parent = treeStore.getParent(property);

            treeStore.remove(property);

            if (parent != null &&
                    !parent.isSupportsOperations() &&
                    !parent.isSupportsAdditionalConditions() &&
                    !treeStore.hasChildren(parent)) {
                toRemove.add(parent);
            }
        }
    }

    /**
     * Turns rows into FilterFields by grouping consecutive rows with the same parameter id. For
     * example, row A with Equals x, its condition row A with Equals y, then row B with Contains z
     * give two fields: A with two expressions and B with one.
     */
    List<FilterField> buildFilterFields() {
        // Grouping compares each row only with the previous kept row, so it depends on condition
        // rows sitting next to their origin row, as appendConditionTo places them.
        String prevParamId = null;

        List<FilterField> fields = new ArrayList<>();
        FilterField filterField = null;
        List<FilterExpression> expressions = new ArrayList<>();

        for (ExtendedFilterProperty property : getTreeStore().getAll()) {
            FilterExpressionOperation operation = property.getOperation();

            // Rows are dropped when the operation is null or NoOp, when the operation needs an
            // argument but the value is empty, or when a Status field has a value without an id.
            if (property.isOperationNullOrNoOp() ||
                    (operation.isRequiresArgument() && property.isValueNullOrEmpty()) ||
                    ("Status".equals(property.getMetadata().getFieldName()) && property.getValue() != null && property.getValue().getId() == null)) {
                // skip expressions without an operation, with a required argument missing, or a status without id
                continue;
            }

            StimateFieldMetadata metadata = property.getMetadata();
            // A new parameter id closes the current field: its collected expressions are copied
            // into an array before the shared list is cleared for reuse.
            if (!metadata.getId().equals(prevParamId)) {
                prevParamId = metadata.getId();

                if (filterField != null) {
                    filterField.setExpressions(expressions.toArray(new FilterExpression[0]));
                    fields.add(filterField);
                }

                filterField = new FilterField();
                filterField.setParamId(metadata.getId());

                expressions.clear();
            }

            FilterExpression expression = new FilterExpression();
            expression.setOperation(operation);

            // A row without a value, such as IsNull, adds an expression with only the operation
            // set.
            RecordValue value = property.getValue();
            if (value != null) {
                String valueText = value.getText();
                String objRef = value.getId();

                StimateFieldMetadata metadataWithKnownDataType = getMetadataWithKnownDataType(metadata);
                // Data type comes from the document column when the parameter's own type is -1.
                // Boolean texts are sent as "0" or "1", and other text is passed through as is.
                if (StimateFieldMetadataUtils.isBooleanType(metadataWithKnownDataType)) {
                    if ("нет".equals(valueText)) {
                        valueText = "0";
                    } else if ("да".equals(valueText)) {
                        valueText = "1";
                    }
                } else if (StimateFieldMetadataUtils.isListType(metadataWithKnownDataType) &&
                        Strings.isNullOrEmpty(objRef) && !Lists.isNullOrEmpty(metadata.getValues())) {
                    // For list fields without an id, the id is looked up by matching the display
                    // text among the metadata values; if no text matches, "-1" is sent as the
                    // object reference.
                    RecordValue found = Lists.findFirst(metadata.getValues(), item -> Objects.equals(item.getText(), value.getText()));

                    if (found != null) {
                        objRef = found.getId();
                    } else {
                        objRef = "-1";
                    }
                }

                expression.setObjRef(objRef);
                expression.setValue(valueText);
            }

            expressions.add(expression);
        }

        // Flushes the last open group, which the loop only closes when a different parameter id
        // follows; with no kept rows the list is empty.
        if (filterField != null) {
            filterField.setExpressions(expressions.toArray(new FilterExpression[0]));
            fields.add(filterField);
        }

        return fields;
    }

    /**
     * Attaches one shared combo box as the operation column's editor. Its list is empty here and
     * is refilled for each row in onBeforeStartEditOperation.
     */
    private void createOperationEditor() {
        ColumnConfig<ExtendedFilterProperty, FilterExpressionOperation> operationColumn =
                getColumnModel().getColumn(OPERATION_COLUMN_INDEX);

        // The label provider supplies the text shown in the field, while the renderer draws each
        // list item as an icon span followed by a description span.
        ComboBoxCell<FilterExpressionOperation> operationFieldCell = new ComboBoxCell<>(
                new ListStore<>(new StringKeyProvider()),
                new LabelProvider<FilterExpressionOperation>() {
                    @Override
                    public String getLabel(FilterExpressionOperation item) {
                        return OPERATIONS.get(item).getLabel();
                    }
                },
                new AbstractSafeHtmlRenderer<FilterExpressionOperation>() {
                    @Override
                    public SafeHtml render(FilterExpressionOperation object) {
                        OperationModel operationModel = OPERATIONS.get(object);

                        SafeHtmlBuilder sb = new SafeHtmlBuilder();
                        sb.appendHtmlConstant("<span class='" + DocumentsResources.$.css().filterOperationsListIcon() + "'>"
                                + operationModel.getIcon()
                                + "</span>");
                        sb.appendHtmlConstant("<span class='" + DocumentsResources.$.css().filterOperationsListDescription() + "'>"
                                + operationModel.getDescription()
                                + "</span>");

                        return sb.toSafeHtml();
                    }
                });

        // Not editable, so only listed operations can be picked. TriggerAction.ALL shows the whole
        // list when opened rather than filtering by typed text.
        SimpleComboBox<FilterExpressionOperation> operationField = new SimpleComboBox<>(operationFieldCell);
        operationField.setEditable(false);
        operationField.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        operationField.setMinListWidth(200);

        getGridEditing().addEditor(operationColumn, operationField);
    }

    /**
     * Editing starts in other columns without extra checks here; the operation column needs its
     * row-specific setup first.
     */
    private void onBeforeStartEdit(BeforeStartEditEvent<ExtendedFilterProperty> e) {
        Grid.GridCell cell = e.getEditCell();

        if (cell.getCol() == OPERATION_COLUMN_INDEX) {
            onBeforeStartEditOperation(e, cell);
        }
    }

    /**
     * Cancels editing for rows that have no operations and neither are nor allow condition rows.
     * Otherwise it loads the shared editor's store with this row's operations, so each row offers
     * only its own choices.
     */
    private void onBeforeStartEditOperation(BeforeStartEditEvent<ExtendedFilterProperty> e, Grid.GridCell cell) {
        ExtendedFilterProperty property = getStore().get(cell.getRow());

        if (!property.isSupportsAdditionalConditions() && !property.isAdditionalCondition()
                && !property.isSupportsOperations()) {
            e.setCancelled(true);
            return;
        }

        IsField<FilterExpressionOperation> editor = getGridEditing()
                .getEditor(getColumnModel().getColumn(OPERATION_COLUMN_INDEX));

        // The cast holds because createOperationEditor registered a SimpleComboBox for this
        // column.
        SimpleComboBox<FilterExpressionOperation> field = (SimpleComboBox<FilterExpressionOperation>) editor;
        field.getStore().clear();
        field.getStore().addAll(property.getOperations());
    }

    /**
     * Action clicks are detected by column index, so ACTION_COLUMN_INDEX must match the action
     * column's real position.
     */
    private void onCellClicked(CellClickEvent event) {
        if (event.getCellIndex() == ACTION_COLUMN_INDEX) {
            onActionCellClicked(event);
        }
    }

    /**
     * A condition row is removed; a row that allows conditions gets a new condition row after it,
     * starting at the first operation in its list. Other rows ignore the click.
     */
    private void onActionCellClicked(CellClickEvent event) {
        ExtendedFilterProperty property = getStore().get(event.getRowIndex());
        if (property.isAdditionalCondition()) {
            // Deferred removal runs after the current click handling finishes, so the row is not
            // removed while its event is still being dispatched.
            Scheduler.get().scheduleDeferred(() -> getTreeStore().remove(property));
        } else if (property.isSupportsAdditionalConditions()) {
            ExtendedFilterProperty condition = createAdditionalConditionPropertyFor(property);
            if (!condition.getOperations().isEmpty()) {
                condition.setOperation(condition.getOperations().get(0));
            }

            appendConditionTo(property, condition);
        }
    }

    /**
     * Keeps the operation in step with the edited value. A value entered while the operation is
     * empty or NoOp switches it to the first real operation. Clearing the value resets the
     * operation to NoOp, but only where NoOp is among the row's operations, so interval and date
     * bounds keep their comparison.
     */
    private void onCompleteEditValue(Grid.GridCell cell) {
        ExtendedFilterProperty property = getStore().get(cell.getRow());

        if (!property.isValueNullOrEmpty() && property.isOperationNullOrNoOp()
                && !property.getOperations().isEmpty()) {
            FilterExpressionOperation firstNotNoOperation = findFirstNotNoOpOperation(property.getOperations());
            if (firstNotNoOperation != null) {
                property.setOperation(firstNotNoOperation);
                getStore().update(property);
            }
        } else if (property.isValueNullOrEmpty() && !property.isOperationNullOrNoOp()
                && !property.getOperations().isEmpty()
                && Lists.contains(property.getOperations(), item -> item == FilterExpressionOperation.NoOp)) {
            property.setOperation(FilterExpressionOperation.NoOp);
            getStore().update(property);
        }
    }

    /**
     * New condition row sharing the origin's metadata, with its own random UUID and a copy of the
     * origin's operation list. Its value starts empty and its operation is left for the caller to
     * set.
     */
    private ExtendedFilterProperty createAdditionalConditionPropertyFor(ExtendedFilterProperty origin) {
        ExtendedFilterProperty extension = new ExtendedFilterProperty(origin.getMetadata());
        extension.setUuid(UUID.randomUUID().toString());
        extension.setAdditionalCondition(true);
        extension.setValue(null);
        extension.setOperations(new ArrayList<>(origin.getOperations()));

        return extension;
    }

    /**
     * Inserts the condition directly after the origin under the same parent, or at root level.
     * Repeated inserts after the same origin put the newest first: adding C1 then C2 to a row at
     * index 2 gives the order origin, C2, C1.
     */
    private void appendConditionTo(ExtendedFilterProperty origin, ExtendedFilterProperty condition) {
        ExtendedFilterProperty parent = getTreeStore().getParent(origin);
        int index = getTreeStore().indexOf(origin);

        if (parent != null) {
            getTreeStore().insert(parent, index + 1, condition);
        } else {
            getTreeStore().insert(index + 1, condition);
        }
    }

    /**
     * Condition rows are refused for group rows with children, date or time types, and the two
     * ends of an interval group.
     */
    private boolean supportsAdditionalConditions(ExtendedFilterProperty property) {
        if (treeStore.hasChildren(property)) return false;

        ParamMetadata metadata = property.getMetadata();
        // Для даты/времени дополнительные условия не создаются
        if (StimateFieldMetadataUtils.isDateOrTimeType(metadata)) return false;
        // Для начала и конца интервала тоже
        if (isIntervalFrom(property)) return false;
        if (isIntervalTo(property)) return false;

        return true;
    }

    /**
     * Returns an empty list when metadata, its data type or its field name is missing, and such
     * rows then get no operation. Interval starts and date-from rows get only the two greater-than
     * checks, with >= first. Interval ends and date-to rows get only the two less-than checks,
     * with <= first. Every other row gets NoOp, equality and null checks, plus comparisons for
     * numeric, money and date types or text matching for string-like ones.
     */
    private List<FilterExpressionOperation> getAvailableOperations(ExtendedFilterProperty property) {
        StimateFieldMetadata metadata = property.getMetadata();
        if (metadata == null || metadata.getDataType() == null) return Collections.emptyList();

        String field = metadata.getFieldOrShortName();
        if (Strings.isNullOrEmpty(field)) return Collections.emptyList();

        List<FilterExpressionOperation> result = new ArrayList<>();
        // A type of -1 is replaced by the document column's type, so numeric and string checks
        // below use the real column type where one is known.
        metadata = getMetadataWithKnownDataType(metadata);

        if (isIntervalFrom(property) || isDateFrom(property)) {
            result.add(FilterExpressionOperation.GreaterThenOrEquals);
            result.add(FilterExpressionOperation.GreaterThen);
        } else if (isIntervalTo(property) || isDateTo(property)) {
            result.add(FilterExpressionOperation.LesserThenOrEquals);
            result.add(FilterExpressionOperation.LesserThen);
        } else {
            result.add(FilterExpressionOperation.NoOp);
            result.add(FilterExpressionOperation.Equals);
            result.add(FilterExpressionOperation.NotEquals);
            result.add(FilterExpressionOperation.IsNull);
            result.add(FilterExpressionOperation.NotIsNull);

            if (StimateFieldMetadataUtils.isFloatType(metadata)
                    || StimateFieldMetadataUtils.isIntegerType(metadata)
                    || StimateFieldMetadataUtils.isMoneyType(metadata)
                    || StimateFieldMetadataUtils.isDateOrTimeType(metadata)) {
                result.add(FilterExpressionOperation.LesserThen);
                result.add(FilterExpressionOperation.LesserThenOrEquals);
                result.add(FilterExpressionOperation.GreaterThen);
                result.add(FilterExpressionOperation.GreaterThenOrEquals);
            } else if (StimateFieldMetadataUtils.isStringType(metadata)
                    || (!metadata.isParamOptions() && metadata.getDataType() == 9)) {
                result.add(FilterExpressionOperation.StartsWith);
                result.add(FilterExpressionOperation.Contains);
                result.add(FilterExpressionOperation.EndsWith);
            }
        }

        return result;
    }

    /**
     * True for a row whose short name contains the delimiter and which has exactly two children
     * named by appending "1" and "2"; for a short name X the children must be X1 and X2, in that
     * order.
     */
    private boolean isIntervalGroup(ExtendedFilterProperty property) {
        ParamMetadata metadata = property.getMetadata();
        if (metadata.getShortName() == null) return false;

        if (metadata.getShortName().indexOf(ParamMetadata.SHORTNAME_DELIMITER) == -1) return false;
        List<ExtendedFilterProperty> children = treeStore.getChildren(property);
        if (children.size() != 2) return false;

        ExtendedFilterProperty firstChild = children.get(0);
        if (firstChild.getMetadata().getShortName() == null) return false;
        if (!(firstChild.getMetadata().getShortName().equals(metadata.getShortName() + "1"))) return false;

        ExtendedFilterProperty secondChild = children.get(1);
        if (secondChild.getMetadata().getShortName() == null) return false;
        if (!(secondChild.getMetadata().getShortName().equals(metadata.getShortName() + "2"))) return false;

        return true;
    }

    private boolean isIntervalFrom(ExtendedFilterProperty property) {
        return isIntervalFromOrTo(property, true);
    }

    private boolean isIntervalTo(ExtendedFilterProperty property) {
        return isIntervalFromOrTo(property, false);
    }

    /**
     * A row counts as an interval end only if its own short name contains the delimiter and equals
     * its parent's short name plus "1" for the start or "2" for the end. Root rows never match.
     */
    private boolean isIntervalFromOrTo(ExtendedFilterProperty property, boolean from) {
        ParamMetadata metadata = property.getMetadata();
        if (metadata.getShortName() == null) return false;

        if (metadata.getShortName().indexOf(ParamMetadata.SHORTNAME_DELIMITER) == -1) return false;
        ExtendedFilterProperty parent = treeStore.getParent(property);
        if (parent == null || parent.getMetadata().getShortName() == null) return false;

        String parentShortName = parent.getMetadata().getShortName();
        return metadata.getShortName().equals(parentShortName + (from ? "1" : "2"));
    }

    private boolean isDateFrom(ExtendedFilterProperty property) {
        return DATE_FROM_SHORTNAME.equals(property.getMetadata().getShortName());
    }

    private boolean isDateTo(ExtendedFilterProperty property) {
        return DATE_TO_SHORTNAME.equals(property.getMetadata().getShortName());
    }

    private boolean isDateFromOrTo(ExtendedFilterProperty property) {
        return isDateFrom(property) || isDateTo(property);
    }

    /**
     * Returns null when the list is empty or holds only NoOp, so callers check for null before
     * using the result.
     */
    private FilterExpressionOperation findFirstNotNoOpOperation(List<FilterExpressionOperation> operations) {
        return Lists.findFirst(operations,
                item -> item != FilterExpressionOperation.NoOp);
    }

    /**
     * The returned object may be the document's column metadata rather than the parameter's own,
     * and it is used only to read the data type.
     */
    private StimateFieldMetadata getMetadataWithKnownDataType(StimateFieldMetadata metadata) {
        // -1 marks an unknown data type
        if (metadata.getDataType() != -1)
            return metadata;

        String field = metadata.getFieldOrShortName();
        // Falls back to the original metadata if the document has no such field or the column's
        // type is null, so callers may still receive -1.
        if (this.documentMetadata.hasField(field)) {
            ColumnMetadata relatedColumn = this.documentMetadata.findColumnByField(field);
            if (relatedColumn != null && relatedColumn.getDataType() != null) {
                return relatedColumn;
            }
        }

        return metadata;
    }

    /**
     * Extends the base layout with a fixed-width operation column at position 1 and an appended
     * action column. Neither column can be sorted, resized or opened from a header menu.
     */
    private static final class ExtendedFilterGridColumnModelBuilder
            extends BaseStimatePropertiesGrid.BaseStimatePropertiesGridColumnModelBuilder<ExtendedFilterProperty> {
        private static final ImageResourceRenderer iconRenderer = new ImageResourceRenderer();

        ExtendedFilterGridColumnModelBuilder(String nameHeader, String valueHeader, Integer nameColumnWidth, Integer valueColumnWidth) {
            super(nameHeader, valueHeader, nameColumnWidth, valueColumnWidth);
        }

        @Override
        public ColumnModel<ExtendedFilterProperty> build() {
            ColumnModel<ExtendedFilterProperty> originalColumnModel = super.build();
            List<ColumnConfig<ExtendedFilterProperty, ?>> columns = new ArrayList<>(originalColumnModel.getColumns());

            // The value provider shows no operation for rows that do not support operations, while
            // its setter writes edits straight to the row.
            ColumnConfig<ExtendedFilterProperty, FilterExpressionOperation> operationColumn = new ColumnConfig<>(
                    ValueProviders.of("operation",
                            (ExtendedFilterProperty property) -> property.isSupportsOperations()
                                    ? property.getOperation() : null,
                            ExtendedFilterProperty::setOperation),
                    38);
            operationColumn.setHeader("");
            operationColumn.setMenuDisabled(true);
            operationColumn.setSortable(false);
            operationColumn.setResizable(false);
            operationColumn.setFixed(true);
            // Shows only the icon, with the description as a tooltip. The fragment is marked
            // trusted because icons are HTML fragments from the OPERATIONS table.
            operationColumn.setCell(new SimpleSafeHtmlCell<>(new AbstractSafeHtmlRenderer<FilterExpressionOperation>() {
                @Override
                public SafeHtml render(FilterExpressionOperation object) {
                    OperationModel operation = OPERATIONS.get(object);

                    return SafeHtmlUtils.fromTrustedString("<span class='" + DocumentsResources.$.css().filterOperationIcon() + "' " +
                            "title='" + operation.getDescription() + "'>"
                            + operation.getIcon()
                            + "</span>");
                }
            }));
            columns.add(OPERATION_COLUMN_INDEX, operationColumn);

            // The identity provider hands the whole row to the renderer, which needs the row's
            // flags rather than one property value.
            ColumnConfig<ExtendedFilterProperty, ExtendedFilterProperty> actionColumn = new ColumnConfig<>(
                    new IdentityValueProvider<>("actions"),
                    26);
            actionColumn.setHeader("");
            actionColumn.setMenuDisabled(true);
            actionColumn.setSortable(false);
            actionColumn.setResizable(false);
            actionColumn.setFixed(true);
            // Draws a remove icon for condition rows and an add icon for rows that allow
            // conditions; all other rows get an empty cell, matching the rows onActionCellClicked
            // acts on.
            actionColumn.setCell(new SimpleSafeHtmlCell<>(new AbstractSafeHtmlRenderer<ExtendedFilterProperty>() {
                @Override
                public SafeHtml render(ExtendedFilterProperty object) {
                    SafeHtmlBuilder sb = new SafeHtmlBuilder();

                    ImageResource iconImage = null;
                    String title = null;

                    if (object.isAdditionalCondition()) {
                        title = "Удалить условие";
                        iconImage = StimateCommonResources.INSTANCE.minusRed18();
                    } else if (object.isSupportsAdditionalConditions()) {
                        title = "Добавить условие";
                        iconImage = StimateCommonResources.INSTANCE.plus18();
                    }

                    if (iconImage != null) {
                        sb.appendHtmlConstant("<div class='" + DocumentsResources.$.css().filterToolIcon() + "' " +
                                "title='" + title + "'>");
                        iconRenderer.render(iconImage, sb);
                        sb.appendHtmlConstant("</div>");
                    }

                    return sb.toSafeHtml();
                }
            }));
            columns.add(actionColumn);

            return new ColumnModel<>(columns);
        }
    }

    /**
     * Immutable display record for one operation. The label is shown in the combo field, the icon
     * is raw HTML for cells and list items, and the description is used as list text and tooltip.
     */
    private static final class OperationModel {
        private String label;
        private String icon;
        private String description;

        OperationModel(String label, String icon, String description) {
            this.label = label;
            this.icon = icon;
            this.description = description;
        }

        public String getLabel() {
            return label;
        }

        public String getIcon() {
            return icon;
        }

        public String getDescription() {
            return description;
        }
    }
}
