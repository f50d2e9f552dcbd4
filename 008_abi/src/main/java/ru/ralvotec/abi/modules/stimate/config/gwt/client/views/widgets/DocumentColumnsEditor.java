/*
 * Turns the column settings of a document, held as records in an editable grid, into a live sample
 * table shown above that grid. The preview panel starts collapsed, and a preview is built only
 * when the panel is expanded or, while it is open, after the grid's RPC finishes an update, delete
 * or load. Each build sorts the grid records by OrderNo, joins them with the document's assigned
 * fields fetched over RPC, and maps each record to ColumnMetadata. Resizing a column in the
 * preview writes the new width back into the matching grid record and commits it, using a
 * field-name-to-record-id map refreshed on every build.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Strings;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.event.ExpandItemEvent;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiMultiCellSelectionModel;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FontStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.IconsPlugin;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.AssignedDocumentField;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DocumentColumnsEditor extends DocCfgAttributesEditor  {

    /**
     * Attribute identifiers read from each grid record. Stored codes are read with getId and plain
     * text with getText; the choice differs per attribute.
     */
    private static final String RECORD_IMAGE = "RecordImage"; // Изображение селекции
    private static final String ID = "ID"; // id
    private static final String FIELD_NAME = "FieldName"; // Имя поля
    private static final String ORDER_NO = "OrderNo"; // Номер по порядку
    private static final String TITLE_TEXT = "TitleText"; // Заголовок столбца (правый)
    private static final String TITLE_TEXT_AJUST = "TitleTextAjust"; // Выравнивание текста заголовка (правый)
    private static final String TITLE_BACK_COLOR = "TitleBackColor"; // Цвет заголовка (правый)
    private static final String TITLE_TEXT_COLOR = "TitleTextColor"; // Цвет текста заголовка (правый)
    private static final String TITLE_TEXT_STYLE = "TitleTextStyle"; // Стиль шрифта заголовка (правый)
    private static final String IMAGE_INDEX = "ImageIndex"; // Иконка столбца
    private static final String EDIT_STYLE = "EditStyle"; // Стиль редактора
    private static final String TEXT_AJUST = "TextAjust"; // Выравнивание текста (правый)
    private static final String BACK_COLOR = "BackColor"; // Цвет фона (правый)
    private static final String TEXT_COLOR = "TextColor"; // Цвет текста (правый)
    private static final String TEXT_STYLE = "TextStyle"; // Стиль шрифта (правый)
    private static final String MULTI_CHECK_SET = "MultiCheckSet"; // Битовый набор выбранного выпадающего списка
    private static final String WIDTH = "Width"; // Ширина
    private static final String DEEP = "Deep"; // Глубина
    private static final String OPTIONS = "Options"; // Опции
    private static final String EDIT_MASK = "EditMask"; // Шаблон данных (правый)
    private static final String PICK_LIST = "PickList"; // Окно подстановки
    private static final String DETAILS = "Details"; // Детали редактирования
    private static final String CHECK_HINT = "CheckHint"; // Всплываемая подсказка. Для значка селекции.
    private static final int DEFAULT_WIDTH = 100;


    /**
     * Both lists are passed unchanged to the base editor's constructor, which decides how they are
     * used.
     */
    private static final List<String> PROGRAM_FIELD_NAMES = Arrays.asList(
            "OnEditButtonClick",
            "OnDropDownList",
            "OnCloseUpList",
            "OnCheckHint",
            "OnCheckEditor",
            "OnModifyQuery");
    private static final List<String> CB_FIELD_NAMES = Arrays.asList(
            "DisplayLabel",
            DETAILS,
            "CLSIDRef",
            "ImageField",
            "CheckField",
            "CLSIDField",
            DETAILS);


    /**
     * Created once; the preview grid is added to it on the first expanded showPreview call.
     */
    private final AbiContentPanel previewPanel = new AbiContentPanel();
    private DocumentPreviewGrid documentPreviewGrid;

    /**
     * Соотвествие имени поля колонки ИД записи в результате для сохранения информации о ширине колонки в редакторе
     */
    private Map<String, String> columnFieldNameToRecordId = new HashMap<>();

    /**
     * The runtime context wraps the master document context with a fixed identifier given as a
     * string.
     */
    public DocumentColumnsEditor(final DocumentsConfigView.DocumentConfigContext masterContext) {
        super(new StimateRuntimeContext(String.valueOf(2521), masterContext), CB_FIELD_NAMES, PROGRAM_FIELD_NAMES);
    }

    /**
     * Places the preview panel in the north region, collapsible and collapsed at start, and the
     * attribute grid in the centre with a 4 px top margin.
     */
    @Override
    protected void addGridToContainer(RecordSetGrid grid) {
        previewPanel.setHeadingText("Образец таблицы");
        previewPanel.setBorders(false);
        BorderLayoutContainer.BorderLayoutData data = new BorderLayoutContainer.BorderLayoutData();
        data.setCollapsible(true);
        data.setCollapsed(true);
        getContainer().setNorthWidget(previewPanel, data);

        data = new BorderLayoutContainer.BorderLayoutData();
        data.setMargins(new Margins(4, 0, 0, 0));
        getContainer().setCenterWidget(grid, data);
        grid.setBorders(true);
        // Expanding the preview panel is the only user action that triggers a build. While the
        // panel stays collapsed, showPreview returns at once.
        getContainer().addExpandHandler(new ExpandItemEvent.ExpandItemHandler<ContentPanel>() {
            public void onExpand(ExpandItemEvent<ContentPanel> event) {
                if (event.getItem().equals(previewPanel)) {
                    showPreview();
                }
            }
        });
        ((DocCfgAttributesRpc) grid.getRpc()).addRpcEventListener(new DocCfgAttributesRpc.RpcEventListener() {
            // Every finished update, delete or record load rebuilds the preview, so it follows the
            // grid's saved state while open.
            @Override
            public void afterUpdate(String updatedRecordId) {
                showPreview();
            }

            @Override
            public void afterDelete(String[] deletedIds) {
                showPreview();
            }

            @Override
            public void afterGetRecords(RecordSet result) {
                showPreview();
            }
        });
        // Forces a relayout so the north and centre widgets set above are laid out.
        getContainer().forceLayout();
    }

    /**
     * Builds its own RecordModelLoader from rsvs instead of using the loader passed in, and swaps
     * in a multi-cell selection model in MULTI mode.
     */
    @Override
    protected RecordSetGrid createGrid(RecordSetViewSupport rsvs,
            BaseRecordSetView.RecordModelLoader recordModelLoader, GridMetadata metadata, RecordSetGridColumnConfigsFactory columnConfigsFactory) {

        RecordSetGrid recordSetGrid = new RecordSetGrid(rsvs, new BaseRecordSetView.RecordModelLoader(rsvs), metadata, columnConfigsFactory,
                true, true, false) {
            @Override
            @SuppressWarnings("unchecked")
            protected CellSelectionModel<Record> createSelectionModel() {
                AbiMultiCellSelectionModel<Record> sm = new AbiMultiCellSelectionModel<Record>();
                sm.setSelectionMode(Style.SelectionMode.MULTI);
                return sm;
            }
        };
        // Shows the record's RecordImage code as its row icon. With no code, an empty array gives
        // no icon.
        recordSetGrid.getIconsPlugin().setExternalIconsProvider(new IconsPlugin.ExternalIconProvider() {
            public String[] getValue(Record object) {
                String img = object.getId(RECORD_IMAGE);
                return !Strings.isNullOrEmpty(img) ? new String[] { img } : new String[] {};
            }
        });
        return recordSetGrid;
    }

    /**
     * Does nothing unless the preview panel is expanded. The preview grid is created once and
     * reused; every later call only rebuilds its metadata from the current store contents and the
     * assigned fields.
     */
    protected void showPreview() {
        if (previewPanel.isExpanded()) {
            if (documentPreviewGrid == null) {
                // Width callback from the preview. It looks up the grid record by the resized
                // column's field name, records a Width change with the new width as both id and
                // text, and commits at once. It depends on the map filled during the last build.
                documentPreviewGrid = new DocumentPreviewGrid(columnConfig -> {
                    String recordId = columnFieldNameToRecordId.get(columnConfig.getFieldName());
                    Record record = getGrid().getStore().findModelWithKey(recordId);
                    RecordValue newWidthValue = new RecordValue(String.valueOf(columnConfig.getWidth()), String.valueOf(columnConfig.getWidth()));
                    getGrid().getRecordSetViewSupport().addChange(record, WIDTH, newWidthValue);
                    getGrid().commitChanges();
                } );
                previewPanel.add(documentPreviewGrid);
            }
            // The master's active id must be numeric, because Integer.valueOf parses it before the
            // request is sent.
            DocumentsConfigRpc.Async.getAssignedFields(Integer.valueOf(getContext().getMasterActiveId()), new BaseAsyncCallback<AssignedDocumentField[]>() {
                @Override
                public void success(AssignedDocumentField[] result) {
                    // Indexes assigned fields by column id so each record can find its field
                    // through its ID attribute. On duplicate column ids, the last one wins.
                    Map<Integer, AssignedDocumentField> fields = new HashMap<Integer, AssignedDocumentField>();
                    for (AssignedDocumentField field : result) {
                        fields.put(field.getColumnId(), field);
                    }
                    GridMetadata metadata = new GridMetadata();
                    List<Record> records = getGrid().getStore().getAll();
                    // Column order in the preview follows OrderNo, not the store order.
                    sortByOrderNo(records);
                    List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(records.size() + 1);
                    // The hidden ID column always comes first, so it precedes every configured
                    // column.
                    columns.add(createIdColumn());
                    int id = 0;
                    // Cleared and refilled on each build so stale field names from deleted records
                    // no longer resolve.
                    columnFieldNameToRecordId.clear();
                    for (Record rh : records) {
                        Integer colId = SafeUtils.toInteger(rh.getId(ID),  null);
                        ColumnMetadata cm = createColumnMetadata(rh, id++, fields.get(colId));
                        // Records without a field name are reported to the user and left out of
                        // the columns. The id counter has already advanced, so the ids of later
                        // columns keep their position.
                        if (Strings.isNullOrEmpty(cm.getFieldName())) {
                            Application.getWorkspace().error("Ошибка", "Не задано имя поля для одной из колонок!");
                        } else {
                            columns.add(cm);
                        }
                        // Runs for skipped columns too, so an empty or null field name can also be
                        // mapped to a record id.
                        columnFieldNameToRecordId.put(cm.getFieldName(), rh.getId(ID));
                    }
                    metadata.setColumns(columns.toArray(new ColumnMetadata[columns.size()]));
                    documentPreviewGrid.showPreview(metadata);
                }
            });
        }
    }

    /**
     * Sorts the given list in place; for example, OrderNo values "3", "x", "1" end up in the order
     * 1, 3, x.
     */
    protected void sortByOrderNo(List<Record> records) {
        Collections.sort(records, (o1, o2) -> {
            String sOrderNo1 = o1.getText(ORDER_NO);
            String sOrderNo2 = o2.getText(ORDER_NO);
            // A value that is missing or fails to parse becomes MAX_VALUE on its own side only;
            // equal values keep their order through the stable sort.
            Integer orderNo1 = parseOrderNo(sOrderNo1);
            Integer orderNo2 = parseOrderNo(sOrderNo2);
            return orderNo1.compareTo(orderNo2);
        });
    }

    /**
     * Turns a null or non-numeric OrderNo into Integer.MAX_VALUE, which sorts it after every valid
     * number.
     */
    private static Integer parseOrderNo(String sOrderNo) {
        try {
            return sOrderNo != null ? Integer.valueOf(sOrderNo) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Builds the fixed key column: hidden, read-only, 40 px wide, with edit style 0 and a constant
     * options value.
     */
    private ColumnMetadata createIdColumn() {
        ColumnMetadata cm = new ColumnMetadata();
        cm.setId(ID);
        cm.setHeader("ИД");
        cm.setFieldName(ID);
        cm.setOptions(16392);
        cm.setWidth(40);
        cm.setEditable(false);
        cm.setHidden(true);

        EditorMetadata editor = new EditorMetadata();
        editor.setEditStyle(0);
        cm.setEditor(editor);
        return cm;
    }

    /**
     * Maps one settings record to a preview column, with id as its display position. Header and
     * value styles come from separate attribute groups (the Title* and the plain ones).
     */
    private ColumnMetadata createColumnMetadata(Record rh, int id, AssignedDocumentField assignedDocumentField) {
        ColumnMetadata cm = new ColumnMetadata();

        cm.setCheckBoxHint(rh.getText(CHECK_HINT));
        // The check state defaults to 0 here, while the editor's multi-check set stays null when
        // the attribute is missing.
        cm.setCheckState(SafeUtils.toInteger(rh.getId(MULTI_CHECK_SET), 0));
        cm.setDeep(SafeUtils.toInteger(rh.getText(DEEP), 0));
        cm.setDetails(rh.getText(DETAILS));
        cm.setEditor(createEditorMetadata(rh));
        cm.setFieldName(rh.<String>getText(FIELD_NAME));
        cm.setHeader(getText(rh, TITLE_TEXT, ""));
        cm.setHeaderStyle(createColumnStyle(rh, TITLE_TEXT_AJUST, TITLE_BACK_COLOR, TITLE_TEXT_COLOR, TITLE_TEXT_STYLE));
        cm.setId(String.valueOf(id));
        cm.setImage(rh.getId(IMAGE_INDEX));
        cm.setValues(createValues(rh));
        cm.setValueStyle(createColumnStyle(rh, TEXT_AJUST, BACK_COLOR, TEXT_COLOR, TEXT_STYLE));
        // A missing width falls back to DEFAULT_WIDTH through the default given to
        // SafeUtils.toInteger, so 100 px.
        cm.setWidth(SafeUtils.toInteger(rh.getText(WIDTH), DEFAULT_WIDTH));
        int options = SafeUtils.toInteger(rh.getId(OPTIONS), 0);
        cm.setOptions(options);
        // если текущая колонка для поля берется из справочника, заполним информацию о связке
        if (assignedDocumentField != null) {
            cm.setDataType(assignedDocumentField.getDataType());
            // For data type 5, the editor gets a "books" config whose object type is the reference
            // book id as text, or an empty string when the id is null.
            if (Objects.equals(cm.getDataType(), 5)) {
                String module = "books";
                String objType = assignedDocumentField.getRefBookId() == null ? "" : String.valueOf(assignedDocumentField.getRefBookId());
                cm.getEditor().setEditorConfig(new EditorConfig(module, objType));
            }
        }
        return cm;
    }

    /**
     * Like getText but with a fallback; the header gets "" instead of null.
     */
    private String getText(Record rh, String attributeId, String defaultValue) {
        String value = rh.getText(attributeId);
        return value == null ? defaultValue : value;
    }

    /**
     * Splits the PickList text on the two-character sequence backslash-n, not on a newline. For
     * "Yes\nNo" with a literal backslash, it returns values ("0","Yes") and ("1","No"), ids
     * following position. Text without that sequence, even a single value, gives null.
     */
    private RecordValue[] createValues(Record rh) {
        String sValues = rh.getText(PICK_LIST);
        if (!Strings.isNullOrEmpty(sValues) && sValues.contains("\\n")) {
            String[] valuesArr = sValues.split("\\\\n");
            RecordValue[] result = new RecordValue[valuesArr.length];
            for (int i = 0; i < valuesArr.length; i++) {
                result[i] = new RecordValue(String.valueOf(i), valuesArr[i]);
            }
            return result;
        }
        return null;
    }

    /**
     * The editor takes its alignment, background colour and font style from the same value
     * attributes as the column's value style, plus its mask, edit style and multi-check set.
     */
    private EditorMetadata createEditorMetadata(Record rh) {
        EditorMetadata em = new EditorMetadata();
        em.setAlign(getAlign(rh, TEXT_AJUST));
        em.setColor(getHtmlColor(rh, BACK_COLOR));
        em.setEditMask(rh.getText(EDIT_MASK));
        em.setEditStyle(SafeUtils.toInteger(rh.getId(EDIT_STYLE), 0));
        em.setFontStyle(getFontStyle(rh, TEXT_STYLE));
        em.setMultiCheckSet(SafeUtils.toInteger(rh.getId(MULTI_CHECK_SET), null));
        return em;
    }

    /**
     * Shared by header and value styles; the four attribute ids passed in choose which group of
     * record fields is read.
     */
    private ColumnStyle createColumnStyle(Record rh, String alignFieldName, String bgColorFieldName,
            String colorFieldName, String fontStyleFieldName) {
        ColumnStyle cs = new ColumnStyle();
        cs.setAlign(getAlign(rh, alignFieldName));
        cs.setBackGround(getHtmlColor(rh, bgColorFieldName));
        cs.setColor(getHtmlColor(rh, colorFieldName));
        cs.setFontStyle(getFontStyle(rh, fontStyleFieldName));
        return cs;
    }

    /**
     * Reads the attribute as an integer bit vector and expands it into the set of FontStyle
     * constants whose bits are set. A missing value gives null, not an empty array.
     */
    private FontStyle[] getFontStyle(Record rh, String fontStyleFieldName) {
        Integer fontStyle = SafeUtils.toInteger(rh.getId(fontStyleFieldName), null);
        if (fontStyle == null) {
            return null;
        }
        EnumSet<FontStyle> fontStyles = EnumUtils.processBitVector(FontStyle.class, fontStyle);
        return fontStyles.toArray(new FontStyle[fontStyles.size()]);
    }

    /**
     * Converts the stored colour code to a hex colour string with ColorDelphiUtils; a missing code
     * stays null.
     */
    private String getHtmlColor(Record rh, String colorFieldName) {
        String color = rh.getId(colorFieldName);
        return color == null ? null : ColorDelphiUtils.getHexColor(color);
    }

    /**
     * Treats the stored number as an AlignType ordinal. A missing or non-numeric value falls back
     * to LEFT.
     */
    private AlignType getAlign(Record rh, String alignFieldName) {
        Integer align = SafeUtils.toInteger(rh.getId(alignFieldName), null);
        AlignType defaultAlign = AlignType.LEFT;
        return align == null ? defaultAlign : EnumUtils.getByOrdinal(AlignType.class, align);
    }
}
