package ru.ralvotec.abi.gateway.refbook.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.core.stiml.RpcMapTypeAdapter;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlTypeAdapter;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;

/**
 * Описатель таблицы.
 *
 */
public class GridMetadata extends BaseStimateModel {

    /**
     * Keep this value stable for serialization compatibility.
     */
    private static final long serialVersionUID = 1L;
    /** Показывается ли таблица как дерево. */
    private boolean tree;
    /**
     * Kept separately from the tree flag; nothing here checks that the two agree.
     */
    private String treeColumn;
    /** Описание колонок таблицы. */
    @StimlNodes("Columns")
    private ColumnMetadata[] columns;

    /** Дополнительные состояния. */
    @StimlNodeAttribute("GridState")
    @StimlTypeAdapter(RpcMapTypeAdapter.class)
    private RpcMap gridStateProperties;

    /** Можно ли подключать файлы к объекту. */
    private boolean canAttachFiles;

    /** Название поля с кодом цвета текста. */
    private String colorField;
    /** Название поля с кодом стиля шрифта. */
    private String styleField;
    /** Название поля с кодом цвета фона. */
    private String bkClrField;

    /**
     * Only emptiness is checked by hasIcons; the content is not parsed here.
     */
    private String imageFields;

    private boolean hasStatus;

    private String defaultSortFields;

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    /**
     * Возвращает идентификатор колонки, при выборе которой
     * будет открыто дерево с подробностями.
     *
     * @return идентификатор колонки, при выборе которой
     *         будет открыто дерево с подробностями.
     */
    public String getTreeColumn() {
        return treeColumn;
    }

    public void setTreeColumn(String treeColumn) {
        this.treeColumn = treeColumn;
    }

    public ColumnMetadata[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    public boolean hasIcons() {
        // False for both null and "".
        return !Strings.isNullOrEmpty(imageFields);
    }

    /**
     * Показывает можно ли подключать файлы к объекту.
     *
     * @return {@code true} если можно иначе {@code false}.
     */
    public boolean isCanAttachFiles() {
        return canAttachFiles;
    }

    public void setCanAttachFiles(boolean canAttachFiles) {
        this.canAttachFiles = canAttachFiles;
    }

    /**
     * Возвращает название поля с кодом цвета текста.
     *
     * @return название поля с кодом цвета текста.
     */
    public String getColorField() {
        return colorField;
    }

    public void setColorField(String colorField) {
        this.colorField = colorField;
    }

    /**
     * Возвращает название поля с кодом цвета фона.
     *
     * @return название поля с кодом цвета фона.
     */
    public String getBkClrField() {
        return bkClrField;
    }

    public void setBkClrField(String bkClrField) {
        this.bkClrField = bkClrField;
    }

    public String getImageFields() {
        return imageFields;
    }

    public void setImageFields(String imageFields) {
        this.imageFields = imageFields;
    }

    /**
     * Возвращает название поля с кодом стиля шрифта.
     *
     * @return название поля с кодом стиля шрифта.
     */
    public String getStyleField() {
        return styleField;
    }

    public void setStyleField(String styleField) {
        this.styleField = styleField;
    }

    public boolean isHasStatus() {
        return hasStatus;
    }

    public void setHasStatus(boolean hasStatus) {
        this.hasStatus = hasStatus;
    }

    public String getDefaultSortFields() {
        return defaultSortFields;
    }

    public void setDefaultSortFields(String defaultSortFields) {
        this.defaultSortFields = defaultSortFields;
    }

    /**
     * Возвращает значение сервисного параметра.
     *
     * @param propertyName имя служебного параметра.
     *
     * @return значение сервисного параметра.
     */
    public String getGridStateProperty(String propertyName) {
        // A missing map reads as absent rather than throwing.
        if (gridStateProperties == null) {
            return null;
        }
        // The cast assumes values are strings. The setter only stores strings, but a mapper-filled
        // map could hold other types and throw ClassCastException.
        return (String) gridStateProperties.get(propertyName);
    }

    /**
     * Устанавливает значение сервисного параметра.
     *
     * @param propertyName имя служебного параметра.
     * @param value        значение сервисного параметра.
     */
    public void setGridStateProperty(String propertyName, String value) {
        if (gridStateProperties == null) {
            // The map is created on first write, so a metadata object without grid state can still
            // take properties.
            gridStateProperties = new RpcMap();
        }
        gridStateProperties.put(propertyName, value);
    }

    /**
     * Меняет порядок колонок на основе переданного набора идентификаторов колонок.
     * <p>Если новый набор идентификаторов содержит не все текущие колонки,
     * порядок не меняется.</p>
     *
     * @param newOrderIds новый набор идентификаторов колонок.
     */
    public void reorderColumns(List<String> newOrderIds) {
        // The set exists for the completeness check only; iteration below follows the list order.
        final Set<String> pathsSet = new HashSet<>(newOrderIds);
        // Column ids must be unique, because toMap throws IllegalStateException on a duplicate
        // key. This also requires columns to be non-null.
        final Map<String, ColumnMetadata> configsByPaths = Stream
                .of(columns)
                .collect(Collectors.toMap(StimateFieldMetadata::getId, Function.identity()));

        // All current columns must be named, or nothing changes. For example, columns {A,B} with
        // the order [B] keep their order, while [B,A,X] gives [B,A].
        if (!pathsSet.containsAll(configsByPaths.keySet())) {
            return;
        }

        List<ColumnMetadata> reorderedConfigs = new ArrayList<>();

        for (String path : newOrderIds) {
            final ColumnMetadata config = configsByPaths.get(path);
            // Ids not present among the current columns are skipped silently.
            if (config == null) {
                continue;
            }
            reorderedConfigs.add(config);
        }

        // Replaces the array rather than reordering it in place, so earlier references returned by
        // getColumns keep the old order.
        setColumns(reorderedConfigs.toArray(new ColumnMetadata[0]));
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("GridMetadata [tree=").append(tree)
                .append(", treeColumn=").append(treeColumn)
                .append(", columns=").append(Arrays.toString(columns))
                .append(", gridStateProperties=").append(gridStateProperties)
                .append(", canAttachFiles=").append(canAttachFiles)
                .append(", colorField=").append(colorField)
                .append(", styleField=").append(styleField)
                .append(", imageFields=").append(imageFields)
                .append(", hasStatus=").append(hasStatus)
                .append(", defaultSortFields=").append(defaultSortFields)
                .append("]");
        // bkClrField is not included in this output.
        return builder.toString();
    }
}
