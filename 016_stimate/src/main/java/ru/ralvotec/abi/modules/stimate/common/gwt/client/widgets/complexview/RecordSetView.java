package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadataChange;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.AfterUpdateRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DataLoadedAndDrewEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.EditableStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.Editable;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;

/**
 * RecordSet view - отображение набора записей: редактирование, навигация, действия
 */
public interface RecordSetView extends HasSelectionModel<Record>, IsWidget, Editable,
    AfterUpdateRecordEvent.HasAfterUpdateRecordEventHandlers,
    DataLoadedAndDrewEvent.HasDataLoadedAndDrewEventHandlers,
    EditableStateChangedEvent.HasEditableStateChangedEventHandlers,
    HasSupportSelection<Record> {
  /**
   * Action identifiers passed to handleToolButtonAction; most are symbolic names, but copy, print
   * and digital sign use negative numeric strings, so compare them by value and keep them
   * unchanged.
   */
  public static final String ACTION_REJECT_CHANGES = "rejectChanges";
  public static final String ACTION_CREATE_CHILD = "createChild";
  public static final String ACTION_SAVE = "save";
  public static final String ACTION_DELETE = "delete";
  public static final String ACTION_CREATE = "create";
  public static final String ACTION_READ_ONLY = "readOnly";
  public static final String ACTION_COPY = "-19";
  public static final String ACTION_COPY_TO_CLIPBOARD = "copyToClipboard";
  public static final String ACTION_PASTE_FROM_CLIPBOARD = "pasteFromClipboard";
  public static final String ACTION_PRINT = "-17";
  public static final String ACTION_DIGITAL_SIGN = "-18";
  public static final String ACTION_SELECT_ALL = "selectAll";
  public static final String ACTION_CHANGE_READ_MODE = "changeReadMode";
  public static final String ACTION_SAVE_SELECTION = "saveSelection";
  public static final String ACTION_SUM_BY_FIELD = "sumByField";

  /**
   * "Сохранить" - сохранение изменений в текущей записи или записях-группе, отмеченных чекбоксами
   */
  void commitChanges();

  /**
   * "Создать потомка" - создание связанной записи на основе текущей
   */
  void createChildRecord();

  /**
   * "Создать" - создание новой записи
   */
  void createRecord();

  /**
   * "Удалить"- удаление текущей записи или записей-группы, отмеченных чекбоксами
   *
   * @param needConfirm - если true, то перед удалением выдавать запрос о подтверждении операции
   */
  void delete(boolean needConfirm);

  /**
   * Возвращает текущую активную (сфокусированную) запись (null - если нет активной записи)
   */
  Record getActiveRecord();

  /**
   * Получить список выделенных записей (record-set)
   *
   * @return - если в таблице есть активная запись, но ни одной выделенной, то вернуть текущую активную запись,
   * если ни одной записи выбрано не было, то null
   */
  List<Record> getSelectedRecords();

  /**
   * "Отменить изменения"
   */
  void rejectChanges(boolean needConfirm);

  /**
   * Обновить данные текущей записи (или записей-группы)
   */
  void reloadSelectedRecords();

  /**
   * "Обновить список" - с сохранением положения фокуса, масштаба
   */
  void reloadAll();

  /**
   * Сделать текущей (активной) запись с переданным идентификатором
   */
  void select(Record element);

  /**
   * Same as select(Record) but locates the record by its identifier string.
   */
  void select(String recordId);

  /**
   * Установить загрузчика контекстного меню
   */
  void setMenuLoader(LoadableAbiMenu.MenuLoader menuLoader);

  /**
   * Проверить, можно ли удалить выделенные записи (метод вызывается до удаления записей)
   */
  boolean canDeleteRecords(List<Record> recordSet);

  /**
   * Установить признак, указывающий, можем ли мы создавать новые записи (по умолчанию true)
   */
  void setCanCreateRecords(boolean flag);

  /**
   * Получить признак возможности создания новых записей
   */
  boolean getCanCreateRecords();

  /**
   * Установка проверки возможности редактирования поля (вызывается перед началом редактирования поля,
   * если возвращается false, то редактирование поля не производится)
   */
  void setEditCellChecker(EditCellChecker editCellChecker);

  /**
   * Установка списка экшенов, используемых по-умолчанию
   */
  void setActions(ActionsList actions);

  ActionsList getActions();

  /**
   * Applies a batch of column metadata changes to the displayed columns.
   */
  void applyColumnMetadataChanges(ColumnMetadataChange[] changes);

  /**
   * Single-item selection is defined by the active (focused) record, not by checkbox marks, so it
   * may be null when no record is active.
   */
  @Override
  default Record getSelectedItem() {
    return getActiveRecord();
  }

  /**
   * Multi-item selection delegates to getSelectedRecords, which falls back to the active record
   * when nothing is checked and yields null when there is neither.
   */
  @Override
  default List<Record> getSelectedItems() {
    return getSelectedRecords();
  }

  RecordCellDecorator getRecordCellDecorator();

  void setRecordCellDecorator(RecordCellDecorator decorator);

  /**
   * Consulted before a cell enters edit mode; returning false leaves the cell read-only for that
   * record and column.
   */
  public interface EditCellChecker {
    boolean isEditable(Record record, ColumnMetadata columnMetadata);
  }

  /**
   * Dispatches one of the ACTION_* identifiers declared above.
   */
  void handleToolButtonAction(String action);

}
