package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Strings;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.Store.PropertyChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateConfigurationMetadataError;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.GroupRowConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell.BeforeAblScriptExecute;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.IconsPlugin;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Аккумулирует настройки представления и состояние этого представления
 */
public class RecordSetContext<T extends BaseTableMetadata> {

    /**
     * Интерфейс, для реализации состояния представления, в зависисмости от
     * условий, в которых показываются данные и действий, которые разрешено в
     * этом представлении совершать с данными
     */
    public static interface ActionsUpdater {
        /**
         * Обновляет состояние действий
         *
         */
        public void update(ActionsList actions);
    }

    /**
     * Обновляет состояние действий через делегата, если он задан
     */
    public static class DelegatingActionsUpdater implements ActionsUpdater {
        private final ActionsUpdater delegate;

        public DelegatingActionsUpdater(ActionsUpdater delegate) {
            this.delegate = delegate;
        }

        @Override
        public void update(ActionsList actions) {
            // A null delegate turns update into a no-op instead of a failure.
            if (delegate != null) {
                delegate.update(actions);
            }
        }
    }

    public static interface MasterHandler {
        public void callMasterRecordRefresh();

        /**
         * Обрабатывает ожидающие изменения данных
         *
         */
        public void handleUpdatesPendingAware(UpdatesPengingsAware aware);
    }

    private RecordCellDecorator cellDecorator = new RecordCellDecorator();
    private RecordSetView.EditCellChecker editCellChecker = RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER;
    private ActionsList actions;
    private ActionsUpdater actionsUpdater;
    private com.sencha.gxt.widget.core.client.menu.Menu menu;
    private IconsPlugin.ExternalIconProvider externalIconProvider;
    private IconsPlugin.ImageHintProvider imageHintProvider;
    private final List<GroupRowConfig> groupRowConfigs = new ArrayList<GroupRowConfig>(0);
    /**
     * List order is sort priority. The same instance is handed out by getSortConfigs and edited by
     * GridViewSortSupport.
     */
    private final List<SortInfoBean> sortConfigs = new ArrayList<SortInfoBean>(0);
    /*
     * набор помеченных колонок
     */
    private final HashSet<ColumnMetadata> markConfigs = new HashSet<ColumnMetadata>(0);

    private final Map<String, PropertyChange<Record, RecordValue>> changes = new HashMap<String, PropertyChange<Record, RecordValue>>(0);
    private Record modifiedRecord;

    private Record active; // активная запись, то есть на которой
    // расположен курсор
    private final List<Record> selected = new ArrayList<Record>(0); // это записи, которые выделены

    private boolean groupable;
    private boolean sortable;
    private final boolean filterable;
    private boolean restoreSelectionById = true; // если true, то при эквивалентных
    // данных RecordSetModel
    // из старой модели, состояние текущей выборки
    // восстановится и для новой модели
    private boolean addIdToSaveRequest = false; // если true, то при создании запроса в него добавляем
    // recordId записи
    private boolean editable = true;
    private boolean canCreateRecords = true;
    private boolean detalization = false;
    private boolean usePrefixOnGetRecord = true;
    private MasterHandler masterHandler;
    private boolean dirty = false;
    private int lastSearchIndex;

    @Deprecated
    private BeforeAblScriptExecute beforeAblScriptExecute;
    private boolean autoSave;
    private boolean autoCommit;

    private final T tableMetadata;

    /**
     * Metadata must have a grid with at least one column, otherwise construction throws. The
     * capability flags are computed before the restore steps because restoreGroupingSettings reads
     * groupable.
     */
    public RecordSetContext(T tableMetadata) {
        if (tableMetadata.getGrid() != null && !Lists.isNullOrEmpty(tableMetadata.getGrid().getColumns())) {
            this.tableMetadata = tableMetadata;
            groupable = checkRowGrouping();
            sortable = checkSorting();
            filterable = checkFiltering();
            restoreSortSettings();
            restoreGroupingSettings();
            restoreMarks();

            // бит 2 - право на редактирование, бит 1 - право на создание записей
            editable = (tableMetadata.getRights() & 2) != 0;
            canCreateRecords = (tableMetadata.getRights() & 1) != 0;
        } else {
            throw new StimateConfigurationMetadataError("Ошибка! Неполные метаданные: \n\r" + tableMetadata);
        }
    }

    public T getTableMetadata() {
        return tableMetadata;
    }

    public com.sencha.gxt.widget.core.client.menu.Menu getMenu() {
        return menu;
    }

    public void setMenu(com.sencha.gxt.widget.core.client.menu.Menu menu) {
        this.menu = menu;
    }

    public RecordCellDecorator getCellDecorator() {
        return cellDecorator;
    }

    public void setCellDecorator(RecordCellDecorator cellDecorator) {
        this.cellDecorator = cellDecorator;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public IconsPlugin.ExternalIconProvider getExternalIconProvider() {
        return externalIconProvider;
    }

    public void setExternalIconProvider(IconsPlugin.ExternalIconProvider externalIconProvider) {
        this.externalIconProvider = externalIconProvider;
    }

    public IconsPlugin.ImageHintProvider getImageHintProvider() {
        return imageHintProvider;
    }

    public void setImageHintProvider(IconsPlugin.ImageHintProvider imageHintProvider) {
        this.imageHintProvider = imageHintProvider;
    }

    /**
     * Возвращает конфигурацию группировок
     * 
     * @return
     */
    public List<GroupRowConfig> getGroupRowConfigs() {
        return groupRowConfigs;
    }

    /**
     * Возвращает конфигурацию сортировки столбцов
     * 
     * @return
     */
    public List<SortInfoBean> getSortConfigs() {
        return sortConfigs;
    }

    public SortInfoBean findSortConfig(String fieldName) {
        // Returns the first entry whose field equals fieldName exactly, or null when the field is
        // not sorted.
        return sortConfigs.stream().filter(sib -> sib.getSortField().equals(fieldName)).findFirst().orElse(null);
    }

    /**
     * Возвращает запись, в которой делаются изменения пользователем
     * 
     * @return the modifiedRecord
     */
    public Record getModifiedRecord() {
        return modifiedRecord;
    }

    /**
     * Устанавливает запись, у которой редактируется содержимое
     * 
     * @param modifiedRecord the modifiedRecord to set
     */
    public void setModifiedRecord(Record modifiedRecord) {
        this.modifiedRecord = modifiedRecord;
    }

    /**
     * Если true, то пользователь может создавать новые записи в данном
     * представлении, false иначе
     * 
     * @return
     */
    public boolean isCanCreateRecords() {
        return canCreateRecords;
    }

    public void setCanCreateRecords(boolean canCreateRecords) {
        this.canCreateRecords = canCreateRecords;
    }

    public RecordSetView.EditCellChecker getEditCellChecker() {
        return editCellChecker;
    }

    public void setEditCellChecker(RecordSetView.EditCellChecker editCellChecker) {
        this.editCellChecker = editCellChecker;
    }

    /**
     * Возвращает карту изменений для редактируемой записи (напр.:
     * modifiedRecord)
     *
     * @return
     */
    public Map<String, PropertyChange<Record, RecordValue>> getChanges() {
        return changes;
    }

    /**
     * Возвращает карту изменений для записи с recordId для редактируемой записи
     * (напр.: modifiedRecord), если modifiedRecord не этой записью, то возвращает null
     *
     * @return
     */
    public Map<String, PropertyChange<Record, RecordValue>> getChanges(String recordId) {
        // One change map is kept, and it belongs only to the record currently being edited. Any
        // other id, or no edited record, gets null.
        if (modifiedRecord != null && Objects.equals(modifiedRecord.getRecordId(), recordId)) {
            return changes;
        }
        return null;
    }

    /**
     * Возвращает активную запись (ту что с фокусом)
     * 
     * @return
     */
    public Record getActiveRecord() {
        return active;
    }

    /**
     * Возвращает выделенные записи
     * 
     * @return
     */
    public List<Record> getSelectedRecords() {
        return selected;
    }

    /**
     * Устанавливает активную запись
     * 
     * @param active
     */
    public void setActiveRecord(Record active) {
        this.active = active;
    }

    /**
     * Устанавливает выделенные записи
     * 
     * @param selected
     */
    public void setSelectedRecords(List<Record> selected) {
        // The caller's list is copied, not kept, and null entries are dropped. A null list throws
        // on iteration.
        this.selected.clear();
        for (Record it : selected) {
            if (it != null) {
                this.selected.add(it);
            }
        }
    }

    /**
     * если true, то при эквивалентных данных RecordSetModel из старой модели,
     * состояние текущей выборки восстановится и для новой модели
     * 
     * @return
     */
    public boolean isRestoreSelectionById() {
        return restoreSelectionById;
    }

    /**
     * при создании записи следует ли отсылать Id
     * 
     * @return
     */
    public boolean isAddIdToSaveRequest() {
        return addIdToSaveRequest;
    }

    public void setAddIdToSaveRequest(boolean addIdToSaveRequest) {
        this.addIdToSaveRequest = addIdToSaveRequest;
    }

    /**
     * @param restoreSelectionById если true, то при эквивалентных данных
     *        RecordSetModel из старой модели, состояние текущей выборки
     *        восстановится и для новой модели
     */
    public void setRestoreSelectionById(boolean restoreSelectionById) {
        this.restoreSelectionById = restoreSelectionById;
    }

    /**
     * если true, то пользователь может группировать строки в текущем
     * представлении, false иначе
     * 
     * @return
     */
    public boolean isGroupable() {
        return groupable;
    }

    public void setGroupable(boolean groupable) {
        this.groupable = groupable;
    }

    /**
     * если true, то пользователь может сортировать строки в текущем
     * представлении, false иначе
     * 
     * @return
     */
    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /**
     * если true, то пользователь может фильтровать данные таблицы, false иначе
     * 
     * @return
     */
    public boolean isFilterable() {
        return filterable;
    }

    /**
     * Если в табличной части есть возможность группировать, то метод берет эту
     * возможность из метаданных таблицы и возвращает true, иначе false
     * 
     * @return
     */
    private boolean checkRowGrouping() {
        // True as soon as any one column allows grouping; a grid with no such column is not
        // groupable.
        for (ColumnMetadata cm : tableMetadata.getGrid().getColumns()) {
            if (cm.isCanGroup()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Если в табличной части есть возможность сортировать, то метод берет эту
     * возможность из метаданных таблицы и возвращает true, иначе false
     * 
     * @return
     */
    private boolean checkSorting() {
        for (ColumnMetadata cm : tableMetadata.getGrid().getColumns()) {
            if (cm.isSortable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Если в табличной части есть возможность фильтровать, то метод берет эту
     * возможность из метаданных таблицы и возвращает true, иначе false
     * 
     * @return
     */
    private boolean checkFiltering() {
        for (ColumnMetadata cm : tableMetadata.getGrid().getColumns()) {
            if (cm.isFilterable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Добавляет поля для сортировки в список полей для сортировки (
     * {@code sortConfigs})
     */
    private void restoreSortSettings() {
        // Saved grid state takes precedence over the metadata defaults. The format is
        // ';'-separated fields with a leading '-' for descending, so "a;-b" gives a ASC, then b
        // DESC.
        String sort = tableMetadata.getGrid().getGridStateProperty("IndexFields");
        if (Strings.isNullOrEmpty(sort)) {
            sort = tableMetadata.getGrid().getDefaultSortFields();
        }
        if (!Strings.isNullOrEmpty(sort)) {
            String sortFields = sort;
            if (!Strings.isNullOrEmpty(sortFields)) {
                for (String fn : sortFields.split(";")) {
                    boolean isDesk = fn.startsWith("-");
                    sortConfigs.add(new SortInfoBean(isDesk ? fn.replace("-", "") : fn, isDesk ? SortDir.DESC : SortDir.ASC));
                }
            }
        }
    }

    private void restoreMarks() {
    }

    /**
     * Добавляет поля для группировки строк в список полей для группировки (
     * {@code groupRowConfigs})
     */
    private void restoreGroupingSettings() {
        // Grouping is restored only when some column can group. Each entry is "field" or
        // "field.attribute", with '-' meaning descending. For example, "-date.year;kind" gives
        // date descending with attribute year, then kind ascending. Fields that match no column
        // are skipped, and the first matching column is used.
        if (groupable) {
            String grouping = tableMetadata.getGrid().getGridStateProperty("GroupFields");
            if (!Strings.isNullOrEmpty(grouping)) {
                for (String gs : grouping.split(";")) {
                    String[] ss = gs.split("\\.");
                    if (ss.length != 0) {
                        String fieldName = ss[0];
                        boolean ask = !(fieldName.startsWith("-"));
                        fieldName = fieldName.replace("-", "");
                        List<ColumnMetadata> cms = ColumnMetadataUtils.getColumnsMetadata(tableMetadata.getGrid().getColumns(), fieldName);
                        if (!Lists.isNullOrEmpty(cms)) {
                            GroupRowConfig groupRowConfig = new GroupRowConfig(cms.get(0));
                            groupRowConfig.setAsc(ask);
                            if (ss.length > 1) {
                                groupRowConfig.setAttribute(ss[1]);
                            }
                            groupRowConfigs.add(groupRowConfig);
                        }
                    }
                }
            }
        }
    }

    /**
     * Если true, то представление является детализацией другого представления
     * 
     * @return
     */
    public boolean isDetailization() {
        return detalization;
    }

    /**
     * Detail mode can be switched on but never off here. It is set even when masterHandler is
     * null.
     */
    public void setDetailization(MasterHandler masterHandler) {
        this.masterHandler = masterHandler;
        this.detalization = true;
    }

    public MasterHandler getMasterHandler() {
        return masterHandler;
    }

    @Deprecated
    public BeforeAblScriptExecute getBeforeAblScriptExecute() {
        return beforeAblScriptExecute;
    }

    @Deprecated
    public void setBeforeAblScriptExecute(BeforeAblScriptExecute beforeAblScriptExecute) {
        this.beforeAblScriptExecute = beforeAblScriptExecute;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getLastSearchIndex() {
        return lastSearchIndex;
    }

    public void setLastSearchIndex(int lastSearchIndex) {
        this.lastSearchIndex = lastSearchIndex;
    }

    /**
     * Если true, то при запросе записей по id (вне детализации) используется
     * префикс, иначе false
     * 
     * @return
     */
    public boolean isUsePrefixOnGetRecord() {
        return usePrefixOnGetRecord;
    }

    public void setUsePrefixOnGetRecord(boolean usePrefixOnGetRecord) {
        this.usePrefixOnGetRecord = usePrefixOnGetRecord;
    }

    /**
     * Если true, то значение при вводе информации в ячейку отсылается на
     * сервер, каждый раз
     * 
     * @return
     */
    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * Если true, то выполняется commit
     * 
     * @return
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Возвращает набор помеченных колонок
     *
     * @return
     */
    public Set<ColumnMetadata> getMarkConfigs() {
        return markConfigs;
    }

    /**
     * Изменяет состояние колонки, помечена она или нет
     *
     * @param metadata метаданные колонки, состояние которой изменится
     * @return текущее состояние : true, если колонка стала помеченной и
     * false, если пометка снята
     */
    public boolean changeMark(ColumnMetadata metadata) {
        // Toggles the column's membership in the set and returns the new state.
        boolean marked = markConfigs.contains(metadata);
        marked = !marked;
        if (marked) {
            markConfigs.add(metadata);
        } else {
            markConfigs.remove(metadata);
        }
        return marked;
    }

    public ActionsUpdater getActionsUpdater() {
        return actionsUpdater;
    }

    public void setActionsUpdater(ActionsUpdater actionsUpdater) {
        this.actionsUpdater = actionsUpdater;
    }

    public ActionsList getActions() {
        return actions;
    }

    public void setActions(ActionsList actions) {
        this.actions = actions;
    }

    public void updateActions() {
        // Does nothing until both the actions and the updater are set.
        if (actions != null && actionsUpdater != null) {
            actionsUpdater.update(actions);
        }
    }

    public boolean isSectionDetalization() {
        // Only document detail metadata that carries a section guid counts as a section detail.
        return (tableMetadata instanceof DocumentDetailMetadata) && ((DocumentDetailMetadata) tableMetadata).getSectionGuid() != null;
    }
}
