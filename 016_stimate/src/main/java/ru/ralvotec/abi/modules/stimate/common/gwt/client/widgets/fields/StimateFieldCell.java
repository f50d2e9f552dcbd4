/*
 * A GXT combo-box cell that edits one field described by StimateFieldMetadata and keeps its value
 * as a RecordValue, a pair of id and text. setMetadata reads the editor's edit-style bits and
 * turns on the matching controls: drop-down list, multi-select check list, color box, state box,
 * calendar, spinner, twin button and multiline editing. It also builds a paging loader whose
 * values come from a reference-book proxy, a script-driven proxy or the metadata's own values.
 * RecordValuePropertyEditor converts the input text to and from RecordValue for each kind. Mouse,
 * key and trigger handlers open calendars, popups and dialogs; while one is open,
 * preventFocusLosing stops onBlur from ending the edit. Chosen values return through
 * saveValueToCell, using the lastContext, lastParent and lastValueUpdater state shared with the
 * superclass.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.cell.core.client.form.FieldCell;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.loader.DataProxy;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.LoadResultListStoreBinding;
import com.sencha.gxt.data.shared.loader.PagingLoadResultBean;
import com.sencha.gxt.data.shared.loader.PagingLoader;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.DatePicker;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.WindowManager;
import com.sencha.gxt.widget.core.client.cell.HandlerManagerContext;
import com.sencha.gxt.widget.core.client.event.BeforeHideEvent;
import com.sencha.gxt.widget.core.client.event.CellBeforeSelectionEvent;
import com.sencha.gxt.widget.core.client.event.CollapseEvent;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.ExpandEvent;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.event.ShowEvent;
import com.sencha.gxt.widget.core.client.form.PropertyEditor;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiDatePicker;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionComboBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.SimpleCheckBoxListView;
import ru.ralvotec.abi.common.gwt.client.widgets.SimpleColorBoxListView;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridCellContext;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;
import ru.ralvotec.abi.gateway.common.model.ParamValues;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToDateConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToDateTimeConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToIntegerConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColorUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormatUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.MultilineEditorDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateIconsDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseDetailsPicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.DocumentDetailsPicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.datetimepicker.DateTimePicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.vfs.SelectFolderDialog;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookValuesRpcProxy;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ComponentMenu;
import ru.ralvotec.common.gwt.client.util.FormatUtils;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Служебные ячейки с доп. контролами
 */
public class StimateFieldCell<M extends StimateFieldMetadata> extends ActionComboBoxCell<RecordValue> implements
        StateValueChangedEvent.HasStateValueChangedEventHandlers,
        FieldCompletedEditEvent.HasFieldCompletedEditEventHandlers {

    /**
     * Supplies the picker shown in the details popup. expandDetailsPopup asks for it on each
     * trigger click when the metadata has details; with no provider set, that click does nothing.
     */
    public interface DetailsPickerProvider {
        BaseDetailsPicker getDetailsPicker();
    }

    /**
     * Hook run before the cell starts an ABL script from onSelect or onTwinTriggerClick. The
     * script starts only from onSuccess; onFailure goes to the same callback that clears
     * preventFocusLosing and fires FieldCompletedEditEvent.
     */
    public interface BeforeAblScriptExecute {
        void call(Object model, AsyncCallback<Void> callback);
    }

    /**
     * Prepares demand parameters for the metadata before a select dialog opens or a list loads.
     * Both callers continue from onAny, so they go on whether the provider succeeded or failed.
     */
    public interface DemandParamsProvider<M> {
        void provideDemandsParams(M metadata, AsyncCallback<Void> callback);
    }

    /**
     * When set, this handler replaces all default twin-trigger behaviour. It receives the current
     * value and must call onSuccess with the chosen value; the cell then saves that value and
     * fires FieldCompletedEditEvent with its id and text.
     */
    public interface TwinTriggerClickHandler {
        void handle(Cell.Context cellContext, RecordValue value, Consumer<RecordValue> onSuccess);
    }

    /**
     * Converts between the input text and RecordValue. Dates and times move between the client
     * display formats and the server text formats. Multi-select text becomes a bit-mask id. Any
     * other text is looked up among the list values.
     */
    private final class RecordValuePropertyEditor extends PropertyEditor<RecordValue> {
        private final String delimiter = ",";

        @Override
        public RecordValue parse(CharSequence text) throws ParseException {
            // Null text is treated as empty, so every branch below can call string methods on it.
            String strText = text != null ? text.toString() : "";
            // Time values are reformatted from the metadata's client date-time format to the
            // server text format in the server time zone. The id stays null because the text alone
            // carries the value.
            if (StimateFieldMetadataUtils.isTimeType(metadata)) {
                String result = FormatUtils.reformat(ClientFormats.getDateTimeFormat(metadata), StimateFormats.DATE_TIME_TEXT_FORMAT,
                        strText, StimateFormats.STIMATE_SERVER_TIMEZONE);
                return new RecordValue(null, result);
            } else if (StimateFieldMetadataUtils.isDateType(metadata)) {
                // Date text is first completed and corrected by StimateFormatUtils, then
                // reformatted from the client date format to the server one.
                String completeDate = StimateFormatUtils.correctDate(StimateFormatUtils.completeDate(strText));
                return new RecordValue(null, FormatUtils.reformat(ClientFormats.DATE_TEXT_FORMAT, StimateFormats.DATE_TEXT_FORMAT, completeDate));
            }

            // Multi-select text is never matched to a single store item. Only multi-list fields
            // get a mask id; other multi-select fields keep a null id and the raw text.
            if (multiSelect) {
                String id = null;
                if (StimateFieldMetadataUtils.isMultiListType(metadata)) {
                    List<RecordValue> values = store.getAll();

                    // The text is split on ';', and each store item whose text is one of the parts
                    // adds to the mask. With a combo box, the item ids themselves are summed as
                    // numbers. Without one, item i adds 2^i by its position, which matches the ids
                    // doFinishEditing writes. Example without a combo box: store texts A, B, C and
                    // text "A;C" give 1 + 4 = 5.
                    List<String> items = Arrays.asList(strText.split(MULTI_VALUE_TEXT_DELIMITER.toString()));
                    BigInteger mask = BigInteger.ZERO;
                    for (int i = 0; i < values.size(); i++) {
                        RecordValue value = values.get(i);
                        if (items.contains(value.getText())) {
                            if (hasComboBox) {
                                mask = mask.add(new BigInteger(value.getId()));
                            } else {
                                BigInteger itemBit = BigInteger.valueOf(2).pow(i);
                                mask = mask.add(itemBit);
                            }
                        }
                    }
                    // An empty selection gives the id "0", not null.
                    id = String.valueOf(mask);
                }
                return new RecordValue(id, strText);
            }

            // For single values, the text is matched against the list first. getByValue is this
            // class's override, which for single select defers to the superclass lookup.
            RecordValue result = getByValue(strText != null ? strText : "");
            if (result == null) {
                // Text that is not in the list reuses the value last saved from a dialog if its
                // text still matches. This lets a dialog choice keep its id when the input is
                // parsed again. Otherwise a new value with a null id is returned.
                if (lastDialogValue != null && strText.equals(lastDialogValue.getText())) {
                    result = lastDialogValue;
                } else {
                    result = new RecordValue(null, strText);
                }
            } else if (StimateFieldMetadataUtils.isSimpleType(metadata) && !metadata.isOnCloseUpList() && !hasColorBox) {
                result.setId(null); // reset ID for simple values as they are to be always saved by text
            }

            // Color-box ids may hold "id;color". Only the part before ';' is kept as the id; the
            // color() label provider reads the part after it. Example: "5;255" becomes id "5".
            if (hasColorBox) {
                if (result != null) {
                    String id = result.getId();
                    if (id != null) {
                        if (id.indexOf(";") > -1) {
                            String[] res = id.split(";");
                            result.setId(res[0]);
                        }
                    }
                }
            } else if (hasMultilineEditor) {
                // новострочие преобразуется в \n для корректного отображения и редактирования
                // иначе все переносы строк превратятся в одну короткую строку с пробелами внутри
                result.setText(result.getText().replaceAll("\\n|\\r\\n|\\\\r\\\\", "\\\\n"));
            }

            return result;
        }

        @Override
        public String render(RecordValue object) {
            // A value whose id and text are both null renders as empty, the same as null.
            if (object != null && (object.getId() != null || object.getText() != null)) {
                String result = object.getText();
                // Date and time text is stored in the server format and reformatted here for
                // display. Text that cannot be parsed becomes null, so the id-based lookups below
                // can still supply a text.
                if (!Strings.isNullOrEmpty(result) && (StimateFieldMetadataUtils.isDateType(metadata)
                        || StimateFieldMetadataUtils.isTimeType(metadata))) {
                    try {
                        result = StimateFieldMetadataUtils.isTimeType(metadata)
                                ? FormatUtils.reformat(StimateFormats.DATE_TIME_TEXT_FORMAT, ClientFormats.getDateTimeFormat(metadata),
                                result) : FormatUtils.reformat(StimateFormats.DATE_TEXT_FORMAT, ClientFormats.DATE_TEXT_FORMAT, result);
                    } catch (IllegalArgumentException ex) {
                        // текст не удалось разобрать как дату, результат сбрасывается
                        GWT.log("Невозможно преобразовать текст \"" + result + "\" в дату", ex);
                        result = null;
                    }
                }
                // When only an id is known, the text is rebuilt from metadata.getValues(). For
                // multi-select, every value whose integer id shares a bit with this id is joined
                // with ','. Example: id "6" with values 1:A, 2:B, 4:C gives "B,C".
                if (!Strings.isNullOrEmpty(object.getId()) && Strings.isNullOrEmpty(result)) {
                    // текста нет, строим его по id
                    if (EnumUtils.checkBit(EditStyle.multiSelect, metadata.getEditor().getEditStyle())
                            && metadata.getValues() != null) {
                        StringBuilder valuesBuilder = new StringBuilder();
                        int iValue = Integer.parseInt(object.getId());
                        for (RecordValue recordValue : metadata.getValues()) {
                            int iRecordValue = Integer.parseInt(recordValue.getId());
                            if ((iRecordValue & iValue) != 0) {
                                if (valuesBuilder.length() > 0) {
                                    valuesBuilder.append(",");
                                }
                                valuesBuilder.append(recordValue.getText());
                            }
                        }
                        result = valuesBuilder.toString();
                    }

                    // If the bit lookup found nothing, a combo box takes the text of the value
                    // whose id is exactly equal.
                    if (Strings.isNullOrEmpty(result) && hasComboBox && metadata.getValues() != null) {
                        for (RecordValue recordValue : metadata.getValues()) {
                            if (Objects.equal(recordValue.getId(), object.getId())) {
                                result = recordValue.getText();
                                break;
                            }
                        }
                    }
                }

                if (hasMultilineEditor && result != null) {
                    // переводы строк заменяются на \n
                    result = result.replaceAll("\\r\\n|\\n", "\\\\n");
                }

                return result != null ? result : "";
            }
            return "";
        }
    }

    /**
     * Label and key providers for RecordValue, written by hand. One static instance serves every
     * cell.
     */
    private static class RecordValueProperties implements PropertyAccess<RecordValue> {
        /**
         * The color label is the part of the id after ';', or the whole id when there is no ';',
         * and null when there is no id. SimpleColorBoxListView and the swatch update in onSelect
         * both read it.
         */
        LabelProvider<RecordValue> color() {
            return new LabelProvider<RecordValue>() {
                @Override
                public String getLabel(RecordValue item) {
                    if (item == null || item.getId() == null) {
                        return null;
                    }
                    if (item.getId().indexOf(";") > -1) {
                        String[] res = item.getId().split(";");
                        return res[1];
                    } else {
                        return item.getId();
                    }
                }
            };
        }

        /**
         * The store key joins id and text with ';'. Two values with the same id but different text
         * are therefore separate entries, and a null id gives a key such as "null;text".
         */
        ModelKeyProvider<RecordValue> keyForAnyDataType() {
            return new ModelKeyProvider<RecordValue>() {
                @Override
                public String getKey(RecordValue item) {
                    return item != null ? item.getId() + ";" + item.getText() : null;
                }
            };
        }

        LabelProvider<RecordValue> text() {
            return new LabelProvider<RecordValue>() {
                @Override
                public String getLabel(RecordValue item) {
                    // Missing text is returned as a non-breaking space, so no list row gets an
                    // empty label.
                    return item != null && item.getText() != null ? item.getText() : "\u00A0";
                }
            };
        }
    }

    /**
     * Save support that sends typed text to the server for the editor's module and object type.
     * onEnterKeyDown uses it only when checkMetadataForSetObjectText holds, so both values are
     * non-empty here.
     */
    protected class StimateFieldCellSaveSupport extends CellPropertySaveSupport<StimateFieldSaveSupport.SaveContext> {
        protected StimateFieldCellSaveSupport() {
        }


        @Override
        public void saveValue(StimateFieldSaveSupport.SaveContext saveContext, AsyncCallback<ProbableValue> callback) {
            // The metadata travels inside the save context, not through the cell's field, so the
            // request uses the editor config that was current when Enter was pressed.
            EditorConfig editorConfig = saveContext.getMetadata().getEditor().getEditorConfig();
            StimateCommonRpc.Async.setObjectText(editorConfig.getModule(), editorConfig.getObjType(), saveContext.getText(), callback);
        }

    }

    /**
     * Links the dialog lifecycle of StimateFieldSaveSupport to this cell. A saved value is written
     * into the cell. While the dialog is shown, the cell neither queries nor ends the edit on
     * blur.
     */
    protected abstract class CellPropertySaveSupport<T extends StimateFieldSaveSupport.SaveContext> extends StimateFieldSaveSupport<ProbableValue, T> {

        @Override
        protected void onValueSaved(ProbableValue result, RecordValue value) {
            // Uses lastContext, lastParent and lastValueUpdater as they are when the save
            // completes, so the value goes into the cell currently being edited.
            saveValueToCell(value, lastContext, lastParent, lastValueUpdater);
        }

        @Override
        protected void onDialogShow(ShowEvent event) {
            // Without preventQuerying, focus changes around the dialog would start list searches;
            // without preventFocusLosing, the blur would end the edit before the value returns.
            preventQuerying = true;
            preventFocusLosing = true;
        }

        @Override
        protected void onDialogHide(DialogHideEvent event) {
            // Querying stays blocked after the dialog closes, because resetting focus would
            // otherwise fire an extra search. It is cleared when the next edit starts.
            preventQuerying = true; // лишний поиск вызывается после закрытия диалога при сбросе фокуса на поле
            // preventFocusLosing is cleared only after resetFocus, so any blur caused by moving
            // focus back is ignored by onBlur.
            resetFocus(lastContext, lastParent, lastValue);

            preventFocusLosing = false;
        }

    }

    /**
     * Символ разделитель для множественного выбора
     */
    private static final Character MULTI_VALUE_TEXT_DELIMITER = ';';

    /**
     * Модуль параметров по умолчанию
     */
    public static final String DEFAULT_PARAMS_MODULE = "programs";

    /**
     * Экземляр класса для получения свойствы из данных модели
     */
    private static final RecordValueProperties recordValueProperties = new RecordValueProperties();

    /**
     * Конвентер значений модели в дату
     */
    private static final RecordValueToDateConverter DATE_CONVERTER = new RecordValueToDateConverter();

    /**
     * Конвентер значений модели в целочиленое число
     */
    private static final RecordValueToIntegerConverter NUMBER_CONVERTER = new RecordValueToIntegerConverter();

    /**
     * Конвентер значений модели в дату + время
     */
    private static final RecordValueToDateTimeConverter DATE_TIME_CONVERTER = new RecordValueToDateTimeConverter();

    /**
     * Компаратор сортировки RecordValue по убыванию длины строки Text
     */
    private static final Comparator<RecordValue> RECORDVALUE_STRING_LENGTH_DESK_COMPARATOR = (o1, o2) -> {
        // Null items and null texts count as length zero. Example: texts "ab", "abc" and null sort
        // as "abc", "ab", null.
        int l1 = o1 != null && o1.getText() != null ? o1.getText().length() : 0;
        int l2 = o2 != null && o2.getText() != null ? o2.getText().length() : 0;
        if (l1 > l2)
            return -1;
        else if (l1 < l2)
            return 1;
        return 0;
    };

    /**
     * Set from the button edit-style bit. It shows the twin trigger and, together with the other
     * visibility flags, decides whether arrow keys open the calendar or drive the spinner.
     */
    private boolean buttonVisible;


    /**
     * Признак видимости кнопки выпадающего списка
     */
    private boolean comboButtonVisible;

    /**
     * Признак что у ячейки есть контрол с выбором из списка
     */
    protected boolean hasComboBox;

    /**
     * Метаданные для построения ячейки
     */
    protected M metadata;
    /**
     * Rebuilt by createSaveSupport at the end of every setMetadata. onEnterKeyDown saves typed
     * text through it.
     */
    protected StimateFieldSaveSupport<ProbableValue, StimateFieldSaveSupport.SaveContext> saveSupport;

    /**
     * Source of list values for the paging loader when set. setMetadata may replace it with a
     * reference-book or script proxy, and the demand-params path replaces it on every load.
     */
    private RecordValuesRpcProxy valuesRpcProxy;
    /**
     * The value last written by saveValueToCell. parse() returns it while the input text still
     * equals its text; onSelect clears it.
     */
    private RecordValue lastDialogValue;


    /**
     * Проверять ли текст на наличие сохранённого значения по enter
     */
    private boolean checkTypedText = true;

    /**
     * Поле используется чтобы временно отключить код снимающий фокус с поля
     */
    protected boolean preventFocusLosing;

    /**
     * True when the multiSelect bit is set and the colorBox bit is not. It switches the list to
     * check boxes and makes the text ';'-joined with a mask id.
     */
    private boolean multiSelect;

    /**
     * The list view passed in by the superclass, or the check-box or color-box list that initView
     * puts in its place.
     */
    private ListView<RecordValue, ?> listView;

    /**
     * Set from the datePicker bit. It shows the calendar trigger and lets the down arrow open the
     * calendar.
     */
    private boolean datePickerVisible;

    /**
     * Обработчик событий календаря
     */
    private GroupingHandlerRegistration dateMenuHandler;

    /**
     * Календарь
     */
    private PickerMenu<? extends DatePicker> dateMenu;

    /**
     * Признак что календарь открыт
     */
    private boolean dateMenuExpanded;

    /**
     * Признак того что ячейка имеет спиннер
     */
    private boolean spinnerVisible;

    /**
     * Минимальное отрицательное число
     */
    private final Number spinnerMinValue = -Double.MAX_VALUE;
    /**
     * Максимальное положительное число
     */
    private final Number spinnerMaxValue = Double.MAX_VALUE;

    /**
     * Последнее значение курсора редактирования
     */
    private int cursorPosition;
    /**
     * Игнорируем выбор значения
     */
    private boolean ignoreSelectionChange;
    /**
     * Текст поля на момент начала редактирования
     */
    private String originalText;
    /**
     * Признак того, что пользователь изменил текст поля
     */
    private boolean textChanged;
    /**
     * Cleared while a multi-select list writes the text itself, so finishEditing does not count
     * that as a user change. onFocus sets it again on first entry.
     */
    private boolean allowTextChangedDetection = true;
    /**
     * When true, collapse ends the edit after a list choice. This is skipped after Escape, for
     * close-up script fields, after an empty query and for a hidden cell.
     */
    private boolean finishEditOnSelect;
    /**
     * Last navigation key seen. onFocus resets it to -1, so an Escape from an earlier edit does
     * not block finishing on collapse.
     */
    private int lastKeyCode = -1;
    /**
     * Признак того, что последний запрос вернул пустой результат
     */
    private boolean lastResultWasEmpty;
    /**
     * Признак многострочного текста
     */
    protected boolean hasMultilineEditor;
    /**
     * Признак ячейки с индикатров
     */
    protected boolean hasStateBox;

    /**
     * Флаг для ячеек в которых отображается цвет
     */
    protected boolean hasColorBox;

    /**
     * Стили для ячейки
     */
    private Integer editStyleBits;

    /**
     * Стиль фона с иконкой кнопки
     */
    private String imageUrl;

    /**
     * Opened by the twin trigger when set and its abort returns false. It comes after the
     * twin-trigger handler and the OnEdit path, but before the folder, reference-book, icon and
     * multiline dialogs.
     */
    private CustomStimateFieldDialog customDialog;

    /**
     * Окно для вывода деталировки
     */
    private ComponentMenu<? extends BaseDetailsPicker> detailsPickerMenu;
    /**
     * Признак раскрытого окна деталировки
     */
    private boolean detailsPopupExpanded;

    /**
     * Провайдер для деталировки
     */
    private DetailsPickerProvider detailsPickerProvider;

    private BeforeAblScriptExecute beforeAblScriptExecute;

    /**
     * Supplies the object reference for the reference-book dialog. Without it, the dialog opens on
     * the current value's id.
     */
    private Supplier<String> objRefProvider;

    /**
     * Поставщик данных для демандов параметров
     */
    private DemandParamsProvider<M> demandParamsProvider;

    private TwinTriggerClickHandler twinTriggerClickHandler;

    /**
     * Контрола для использования масок в поле ввода редакторов
     */
    private MaskedInput maskPlugin;

    /**
     * Визуализация индикатора состояния
     */
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);

    /**
     * Признак того что нужно предотвратить дёргание запросов
     */
    private boolean preventQuerying;

    /**
     * Конструктор
     *
     * @param metadata
     */
    public StimateFieldCell(M metadata) {
        // The store is keyed by id plus text, and list rows are labelled by text through the
        // shared provider instance.
        super(new ListStore<>(recordValueProperties.keyForAnyDataType()), recordValueProperties.text(),
                new StimateFieldAppearance());
        Preconditions.checkNotNull(metadata);

        // setMetadata runs initView and init again now that metadata is known; their earlier calls
        // during superclass construction returned early.
        setMetadata(metadata);

        setPropertyEditor(new RecordValuePropertyEditor());

        setLoadingHtml(getAppearance().loadingHtml("Загрузка..."));
        // Query results are not cached and searches wait 1000 ms after typing, so each search or
        // list open goes back to the loader.
        setUseQueryCache(false);
        setQueryDelay(1000);
    }

    @Override
    public HandlerRegistration addFieldCompletedEditEventHandler(FieldCompletedEditEvent.FieldCompletedEditEventHandler handler) {
        return addHandler(handler, FieldCompletedEditEvent.TYPE);
    }

    @Override
    public HandlerRegistration addStateValueChangedEventHandler(StateValueChangedEvent.StateValueChangedEventHandler handler) {
        return addHandler(handler, StateValueChangedEvent.TYPE);
    }

    /**
     * ignoreSelectionChange makes onListViewSelectionChanged ignore selection changes while the
     * superclass collapses the list. The finally block resets it even if finishing the edit
     * throws.
     */
    @Override
    public void collapse(Cell.Context context, XElement parent) {
        ignoreSelectionChange = true;
        try {
            super.collapse(context, parent);

            // lastKeyCode and lastResultWasEmpty are kept by onNavigationKey and onEmptyResults.
            // An Escape or a search with no results closes the list without committing.
            if (finishEditOnSelect && !metadata.isOnCloseUpList() && lastKeyCode != KeyCodes.KEY_ESCAPE && !lastResultWasEmpty && parent.isVisible()) {
                doFinishEditing(parent);
            }
        } finally {
            ignoreSelectionChange = false;
        }
    }

    @Override
    public void expand(Cell.Context context, XElement parent, ValueUpdater<RecordValue> updater, RecordValue value) {
        // Cleared so that an empty result from the previous opening does not block
        // finish-on-select; onEmptyResults sets it again if needed.
        lastResultWasEmpty = false;
        super.expand(context, parent, updater, value);
    }

    /**
     * Для поля только для чтения текст, введённый вручную, возвращается к последнему значению
     */
    @Override
    public void finishEditing(Element parent, RecordValue value, Object key,
                              ValueUpdater<RecordValue> valueUpdater) {
        String text = getText((XElement) parent.cast());

        // Text matching no list item is rolled back to lastValue's text only when the edit-style
        // bits are exactly 1 and the metadata is read-only. The rolled-back text is then what
        // textChanged compares.
        if (isComboBoxFieldEditedByHand(text) && editStyleBits.equals(1) && metadata.isReadOnly()) {
            setText((XElement) parent.cast(), this.lastValue.getText());
            text = this.lastValue.getText();

        }

        // textChanged is true only while detection is allowed and the final text differs from
        // originalText captured in onFocus. Two nulls count as unchanged.
        textChanged = allowTextChangedDetection && originalText != text &&
                (originalText == null || !originalText.equals(text));

        super.finishEditing(parent, value, key, valueUpdater);
    }

    @Override
    public StimateFieldAppearance getAppearance() {
        // The cast holds because the constructor always passes a StimateFieldAppearance.
        return (StimateFieldAppearance) super.getAppearance();
    }

    public CustomStimateFieldDialog getCustomDialog() {
        return customDialog;
    }

    public DetailsPickerProvider getDetailsPickerProvider() {
        return detailsPickerProvider;
    }

    public StimateFieldMetadata getMetadata() {
        return metadata;
    }

    public RecordValuesRpcProxy getValuesRpcProxy() {
        return valuesRpcProxy;
    }

    /**
     * Есть ли у ячейки выпадающий список для выбора (при редактировании)
     * <p>
     * В данном случае учитывается и множественный выбор
     */
    public boolean hasListSelection() {
        // comboButtonVisible is hasComboBox or multiSelect, so a multi-select field without a
        // combo box also reports a list.
        return comboButtonVisible;
    }

    public boolean isColorBoxVisible() {
        return hasColorBox;
    }

    public boolean isDatePickerVisible() {
        return datePickerVisible;
    }

    public boolean isSpinnerVisible() {
        return spinnerVisible;
    }

    public boolean isStateBoxVisible() {
        return hasStateBox;
    }

    /**
     * Пользователь отредактировал значение поля?
     */
    public boolean isTextChanged() {
        // Set in finishEditing and forced true when the folder dialog opens; reset on first focus.
        return textChanged;
    }

    @Override
    public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
        // State and color are set on the appearance just before super.render draws this row. A
        // grid row's model supplies them through getState and getColor, which return null unless
        // overridden.
        Object model = getModel(context);
        if (model != null) {
            if (hasStateBox) {
                // For boolean fields with remapping, a Checked state maps to the true-remap order
                // and every other state maps to the false-remap order.
                StateBoxState byOrder = StateBoxState.byOrder(getState(model, metadata));
                if (StimateFieldMetadataUtils.isBooleanType(metadata)
                        && metadata.isStateBooleanRemap()) {
                    // для логических полей состояние переопределяется из метаданных
                    if (byOrder == StateBoxState.Checked) {
                        byOrder = StateBoxState.byOrder(metadata.getStateBooleanTrueRemap());
                    } else {
                        byOrder = StateBoxState.byOrder(metadata.getStateBooleanFalseRemap());
                    }
                }

                getAppearance().setState(byOrder);
            }

            if (hasColorBox) {
                getAppearance().setColor(getColor(model, value, metadata));
            }
        } else if (value != null && hasColorBox) {
            // Outside a grid, the value's own id is passed to the appearance as the color.
            getAppearance().setColor(value.getId());
        }

        super.render(context, value, sb);
    }

    /**
     * Тут значения устанавливаются в комбо листы
     */
    @Override
    public void select(RecordValue item) {
        // A null item goes straight to the superclass, which clears the selection.
        if (item == null) {
            super.select(item);
            return;
        }

        if (!multiSelect) {
            // An item not found in the store is replaced by the first store item with the same id.
            // If the item has no id, or no id matches, nothing is selected.
            int index = getStore().indexOf(item);
            if (index == -1) {
                if (item.getId() != null) {
                    List<RecordValue> store = getStore().getAll();

                    store.stream()
                            .filter(r -> Objects.equal(r.getId(), item.getId()))
                            .findFirst()
                            .ifPresent(match -> super.select(match));
                }
                return;
            }
            super.select(item);
        } else {
            // For multi-list fields the id is a mask read by store position: item i is selected
            // when bit i is set. Example: id "5" selects the items at positions 0 and 2. Other
            // multi-select fields match by text below.
            List<RecordValue> list = new ArrayList<>();
            if (StimateFieldMetadataUtils.isMultiListType(metadata)) {
                if (item.getId() != null) {
                    List<RecordValue> values = getStore().getAll();

                    BigInteger bf = new BigInteger(item.getId());
                    for (int i = 0; i < values.size(); i++) {
                        BigInteger bit = BigInteger.valueOf(2).pow(i);
                        // The sign of the masked value tells whether bit i is set, for any i.
                        boolean isSelected = bf.and(bit).signum() > 0;
                        if (isSelected) {
                            list.add(values.get(i));
                        }
                    }
                }
            } else {
                // Each match is removed from a working copy of the text. A short item text inside
                // a longer selected one is therefore not matched again. Example: items "Ab" and
                // "A" with text "Ab" select only "Ab"; text "Ab;A" selects both.
                List<RecordValue> values = new ArrayList<>(store.getAll());
                values.sort(RECORDVALUE_STRING_LENGTH_DESK_COMPARATOR); // чтобы более длинные слова обрабатывались в первую очередь и меньше было ложных срабатываний

                String tempStr = item.getText() == null ? "" : new String(item.getText());
                for (RecordValue t : values)
                    if (t != null && t.getText() != null && tempStr.contains(t.getText())) {
                        tempStr = tempStr.replace(t.getText(), "");
                        list.add(t);
                    }
            }

            // Setting the selection triggers onListViewSelectionChanged, which rewrites the text
            // unless ignoreSelectionChange is set.
            getListView().getSelectionModel().setSelection(list);
        }
    }

    @Override
    protected void onResultsLoad(Cell.Context context, XElement parent, ValueUpdater<RecordValue> updater, RecordValue value) {
        // After each load the current value is selected again, so the new list shows it; select
        // handles single, multi and missing values.
        super.onResultsLoad(context, parent, updater, value);
        select(value);
    }

    public void setCustomDialog(CustomStimateFieldDialog customDialog) {
        this.customDialog = customDialog;
    }

    public void setTwinTriggerClickHandler(TwinTriggerClickHandler twinTriggerClickHandler) {
        this.twinTriggerClickHandler = twinTriggerClickHandler;
    }

    public void setDetailsPickerProvider(DetailsPickerProvider detailsPickerProvider) {
        this.detailsPickerProvider = detailsPickerProvider;
    }

    /**
     * Ячейка завершит редактирование при выборе значения из списка
     */
    public void setFinishEditOnSelect(boolean finishEditOnSelect) {
        this.finishEditOnSelect = finishEditOnSelect;
    }

    public void setValuesRpcProxy(RecordValuesRpcProxy valuesRpcProxy) {
        // The store is emptied so values from the old proxy are not shown; the next query loads
        // through the new one.
        this.store.clear();
        this.valuesRpcProxy = valuesRpcProxy;
    }

    public void saveValueToCell(RecordValue recordValue, Context context, XElement parent, ValueUpdater<RecordValue> valueUpdater) {
        // parse() keeps this value while its text stays in the input. After the updater receives
        // the value, the Enter-time setObjectText check is turned off until the next focus, so the
        // same value is not sent again. valueUpdater must be non-null.
        this.lastDialogValue = recordValue;
        setText(parent, getPropertyEditor().render(lastDialogValue));
        valueUpdater.update(lastDialogValue);
        this.checkTypedText = false;
    }

    public boolean isHasColorBox() {
        return hasColorBox;
    }

    public BeforeAblScriptExecute getBeforeAblScriptExecute() {
        return beforeAblScriptExecute;
    }

    public void setBeforeAblScriptExecute(BeforeAblScriptExecute beforeAblScriptExecute) {
        this.beforeAblScriptExecute = beforeAblScriptExecute;
    }

    /**
     * Пытаемся перестроить ячейку с актуализацией на изменяемые метаданные
     */
    public void rebuild() {
        // Drops the loader and proxy so setMetadata builds them again from the current metadata,
        // and empties the list so stale values are not shown.
        setLoader(null);
        valuesRpcProxy = null;
        listView.getStore().clear();
        // init() binds the list and the cell to the store again: the last build's bindings go
        // first, or the cell's handler, still ahead of the list's, would look for the loaded values
        // in a list not yet drawn.
        ListStore<RecordValue> values = store;
        // The store reference is saved around bindStore(null) and put back, so init(store) inside
        // setMetadata rebinds the same store instance.
        bindStore(null);
        store = values;
        setMetadata(metadata);
    }

    public void setObjRefProviderForDialog(Supplier<String> rpcProvider) {
        this.objRefProvider = rpcProvider;
    }

    public DemandParamsProvider<M> getDemandParamsProvider() {
        return demandParamsProvider;
    }

    /**
     * Устанавливаем поставщика параметров если используются демандпараметры
     */
    public void setDemandParamsProvider(DemandParamsProvider<M> demandParamsProvider) {
        this.demandParamsProvider = demandParamsProvider;
    }

    public MaskedInput getMaskPlugin() {
        return maskPlugin;
    }

    /**
     * Устанавливаем обработчик масок если используются маскированые поля ввода
     */
    public void setMaskPlugin(MaskedInput maskPlugin) {
        this.maskPlugin = maskPlugin;
    }

    @Override
    public void doQuery(Context context, XElement parent, ValueUpdater<RecordValue> valueUpdater,
                        RecordValue value, String query, boolean forceQuery) {
        // No query starts while preventQuerying is set by save-support dialogs; onFocus clears it
        // on the next first entry. Before each query, a reference-book proxy is given the current
        // value.
        if (!preventQuerying) {
            setCurrentValueToRpcProxy(value);
            super.doQuery(context, parent, valueUpdater, value, query, forceQuery);
        }
    }

    private void setCurrentValueToRpcProxy(RecordValue value) {
        // Only RefBookValuesRpcProxy receives the current value; other proxies are left as they
        // are.
        if (valuesRpcProxy instanceof RefBookValuesRpcProxy) {
            RefBookValuesRpcProxy valuesRpcProxy = (RefBookValuesRpcProxy) this.valuesRpcProxy;
            valuesRpcProxy.setRecordValue(value);
        }
    }

    /**
     * Обрабатываем ли по событию onSelect у параметра
     */
    protected boolean checkScriptHandlerMetadata() {
        // Decides whether onSelect and the twin trigger run scripts. Here it is true only for
        // param-options metadata; subclasses may override it.
        return metadata.isParamOptions();
    }


    /**
     * Обработчик выбора из списка
     */
    protected void onCloseUpList(RecordValue item, final AsyncCallback<RecordValueFiltered> callback) {

    }

    /**
     * The event is built before doFinishEditing, so it takes the model from lastContext while the
     * edit is still open. It carries no value.
     */
    protected void onList() {
        FieldCompletedEditEvent event = new FieldCompletedEditEvent(getModel(this.lastContext), null, true);
        doFinishEditing(this.lastParent);
        fireEvent(event);
    }

    protected ActionComboBoxCell.AbiComboBoxAppearanceOptions createAppearanceOptions() {
        // The options start with width, height and read-only state; setupAppearanceOptions adds
        // the flags derived from the edit style.
        return new StimateFieldAppearance.StimateFieldAppearanceOptions(width, height, isReadOnly());
    }

    /**
     * Получение данных из диалогового окно с настраиваемым контролом
     */
    protected void createSelectDialog(final Cell.Context context, XElement parent, RecordValue value,
                                      ValueUpdater<RecordValue> updater) {
        // Focus is held while the reference-book dialog is open. The hide handler either passes an
        // OK selection to onOkHideSelectDialog or restores focus and clears the flag.
        preventFocusLosing = true;

        final String objRef = objRefProvider == null ?
                (value != null ? value.getId() : null) : objRefProvider.get();
        String selection = metadata instanceof ParamMetadata ? ((ParamMetadata) metadata).getSelection() : null;
        // For ParamMetadata, detalization turns on multi-select in the dialog, and its selection
        // string is passed on; other metadata gets single selection and null.
        boolean multiSelect = metadata instanceof ParamMetadata ? ((ParamMetadata) metadata).isDetalization() : false;
        final EditorConfig editorConfig = metadata.getEditor().getEditorConfig();

        final RefBookSelectDialog refBookSelectDialog = new RefBookSelectDialog(editorConfig.getModule(), editorConfig.getObjType(),
                objRef, multiSelect, true, selection);


        refBookSelectDialog.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
            @Override
            public void onDialogHide(DialogHideEvent e) {
                if (e.getHideButton() == Dialog.PredefinedButton.OK && refBookSelectDialog.getSelection() != null) {
                    onOkHideSelectDialog(refBookSelectDialog.getSelection(), context, parent, value, updater);
                } else { // Cancel
                    resetFocus(context, parent, value);

                    preventFocusLosing = false;
                }

                // The handler removes itself after the first hide, so it runs once per dialog.
                ComponentHelper.removeHandler(refBookSelectDialog, DialogHideEvent.getType(), this);
            }
        });

        refBookSelectDialog.show();
    }

    protected void onOkHideSelectDialog(final RefBookSelectDialog.SelectionResult selectionResult, final Cell.Context context, XElement parent,
                                        RecordValue value, ValueUpdater<RecordValue> updater) {
        // Only a selected item is used. With the default callTextChecker, an item with non-empty
        // text takes the second branch: it is saved without an event. An item with empty text is
        // saved as a RecordValueFiltered copy and also fires FieldCompletedEditEvent.
        if (selectionResult.getSelectedItem() != null) {
            final RecordValue newValue = selectionResult.getSelectedItem();
            callTextChecker(metadata.getFieldName(), newValue, new BaseAsyncCallback<String>() {

                @Override
                protected void success(String result) {
                    // In both branches onAny then restores focus and clears preventFocusLosing.
                    if (Strings.isNullOrEmpty(result)) {
                        RecordValueFiltered rvf = new RecordValueFiltered();
                        rvf.setObjRef(newValue.getId());
                        rvf.setText(newValue.getText());
                        FieldCompletedEditEvent event = new FieldCompletedEditEvent(getModel(context), rvf, true);

                        saveValueToCell(new RecordValue(rvf.getObjRef(), rvf.getText()), context, parent, updater);

                        fireEvent(event);
                    } else {
                        newValue.setText(result);// only for show value in our generic cell
                        saveValueToCell(newValue, context, parent, updater);
                    }
                }

                @Override
                protected void onAny(String result, Throwable caught) {
                    resetFocus(context, parent, value);

                    preventFocusLosing = false;
                }
            });
        }
    }

    /**
     * By default the item's text comes back at once. Subclasses can supply a different display
     * text, or an empty one to send the completion event.
     */
    protected void callTextChecker(String fieldname, RecordValue newValue, BaseAsyncCallback<String> callback) {
        callback.onSuccess(newValue.getText());
    }

    /**
     * Получение данных из диалогового окно с иконками ячейки
     */
    protected void createSelectIconDialog(RecordValue value) {
        preventFocusLosing = true;

        // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a missing
        // value or such text opens the dialog at icon 0.
        int iconIndex;
        try {
            iconIndex = Integer.parseInt(value != null ? value.getText() : null);
        } catch (NumberFormatException ex) {
            iconIndex = 0;
        }

        // The chosen icon index becomes both id and text and is saved through the last saved
        // context. Hiding the dialog restores focus and clears the flag.
        final StimateIconsDialog stimateIconsDialog = new StimateIconsDialog(iconIndex);

        stimateIconsDialog.addSelectionHandler(event ->
                saveValueToCell(new RecordValue(event.getSelectedItem().toString(), event.getSelectedItem().toString()),
                        lastContext, lastParent, lastValueUpdater));
        stimateIconsDialog.addHideHandler(event -> {
            resetFocus(lastContext, lastParent, lastValue);

            preventFocusLosing = false;
        });

        stimateIconsDialog.show();
    }

    /**
     * Фикс бага когда в multiselect выбирались значения идущие не от 0 до n
     */
    protected void doFinishEditing(Element parent) {
        // Without a combo box, multi-select ids are rewritten as 2^i by store position.
        // The ids are written as whole numbers, the same as parse() builds them.
        if (multiSelect && !hasComboBox) {
            for (int i = 0; i < store.size(); i++) {
                RecordValue value = store.get(i);
                String index = BigInteger.valueOf(2).pow(i).toString();
                value.setId(index);
            }
        }
        // onBlur returns at once while preventFocusLosing is set, so every caller must clear the
        // flag before this point to actually end the edit, as collapseDetailsPopup does.
        mimicking = false;
        onBlur(lastContext, lastParent, lastValue, null, lastValueUpdater);
        getInputElement(parent).blur();
    }

    /**
     * Выполнение скрипта ABL
     */
    protected void editByScript(Cell.Context context, Element parent, RecordValue value, ValueUpdater<RecordValue> updater, final AsyncCallback<RecordValueFiltered> onSuccess) {
        // Sends the OnEdit program id and the current value's id to EditParamProperty; value must
        // be non-null. A failure goes only to onSuccess.onFailure, whose callbacks clear the flag.
        RpcRequest request = new RpcRequest("programs", "EditParamProperty")
                .addParameter("ProgID", metadata.getOnEdit())
                .addParameter("Value", value.getId());

        StimateCommonRpc.Async.sendCommandAsyncReturnRecordValueFiltered(request,
                null,
                new StimateAsyncResponseCallback<RecordValueFiltered>() {

                    @Override
                    protected void failure(Throwable caught) {
                        onSuccess.onFailure(caught);
                    }

                    @Override
                    protected void success(StimateAsyncResponse<RecordValueFiltered> result) {
                        preventFocusLosing = false;
                        RecordValueFiltered rvf = result.getResult();

                        // A script result with neither reference nor text leaves the cell
                        // untouched and fires no event. On failure the caller's callback clears
                        // preventFocusLosing.
                        if (rvf.getObjRef() != null || rvf.getText() != null) {
                            FieldCompletedEditEvent event = new FieldCompletedEditEvent(getModel(context), rvf, true);

                            // The value is saved through lastContext, lastParent and
                            // lastValueUpdater, while the event uses the context passed in.
                            saveValueToCell(new RecordValue(rvf.getObjRef(), rvf.getText()), lastContext, lastParent, lastValueUpdater);

                            StimateFieldCell.this.fireEvent(event);
                        }
                    }
                });
    }

    @Override
    protected RecordValue getByValue(String text) {
        // Multi-select text never matches one store item, so it is parsed into a mask value; a
        // ParseException gives a text-only value.
        if (multiSelect) {
            // для множественного выбора значение разбирается редактором свойств
            try {
                return getPropertyEditor().parse(text);
            } catch (ParseException e) {
                return new RecordValue(null, text);
            }
        }
        return super.getByValue(text);
    }

    protected String getColor(Object model, RecordValue value, M metadata) {
        return null;
    }

    protected int getLastKeyCode() {
        return lastKeyCode;
    }

    /**
     * Получение модели данных из контекста
     */
    protected Object getModel(Cell.Context context) {
        // Only grid cell contexts carry a row model. Elsewhere this is null, so there is no state
        // box state, no row color and a null model in events.
        if (context instanceof GridCellContext) {
            GridCellContext<?> gridCellContext = (GridCellContext<?>) context;
            return gridCellContext.getModel();
        }
        return null;
    }

    /**
     * Получение состояни для ячейки ставится признак выбран или нет элемент
     */
    protected Integer getState(Object model, M metadata) {
        return null;
    }

    @Override
    protected void init(ListStore<RecordValue> store) {
        // The field is set first, so the early return still keeps the store for setMetadata to
        // pass back in.
        this.store = store;

        // не был создан визуальный виджет и вызов из конструктора абстрактного класса
        if (metadata == null)
            return;

        this.store = null; // что бы не проверяло на null
        super.init(store);
    }

    /**
     * В зависимости от установленных стилей определяем вид ячейки (комбо, с дополнительными кнопками или с другим функционалом)
     */
    @Override
    protected void initView(ListView<RecordValue, ?> listView) {
        this.listView = listView;

        // не был создан визуальный виджет и вызов из конструктора абстрактного класса
        if (metadata == null)
            return;

        // The branches are exclusive because setMetadata turns multiSelect off whenever
        // hasColorBox is set. The selection handler is added to whichever view is chosen.
        if (multiSelect) {
            this.listView = (ListView) new SimpleCheckBoxListView<>(store, recordValueProperties.text());
            // SIMPLE mode makes each click toggle one item without clearing the others; with
            // select-on-over off, moving the mouse does not change the ticks.
            this.listView.getSelectionModel().setSelectionMode(Style.SelectionMode.SIMPLE);
            this.listView.setSelectOnOver(false);
        } else if (hasColorBox) {
            this.listView = (ListView) new SimpleColorBoxListView<>(store, recordValueProperties.text(), recordValueProperties.color());
        } else {
            new ListViewToolTip(this.listView);
        }

        super.initView(this.listView);

        this.listView.getSelectionModel().addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<RecordValue>() {
            @Override
            public void onSelectionChanged(SelectionChangedEvent<RecordValue> event) {
                onListViewSelectionChanged(event.getSelection());
            }
        });
    }

    @Override
    protected boolean isFocusedWithTarget(Element parent, Element target) {
        // A target counts as staying inside the cell if the superclass accepts it, or it is in the
        // state box, color box, open calendar or clean button. Everything counts while
        // preventFocusLosing is set.
        if (super.isFocusedWithTarget(parent, target)) {
            return true;
        }

        // This holds while any dialog or popup is open, so clicks inside it do not end the edit.
        if (this.preventFocusLosing) {
            return true;
        }

        if (this.hasStateBox) {
            if (parent != null && getAppearance().getStateBoxElement(parent).isOrHasChild(target)) {
                return true;
            }
        }

        if (this.hasColorBox) {
            if (parent != null && getAppearance().getColorBoxElement(parent).isOrHasChild(target)) {
                return true;
            }
        }

        if (dateMenu != null && dateMenu.isAttached() && (dateMenu.getElement().isOrHasChild(target)
                || dateMenu.getDatePicker().getElement().isOrHasChild(target))) {
            return true;
        }

        if (parent != null && this.getAppearance().cleanButtonIsOrHasChild(parent, target)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean itemMatchesQuery(RecordValue item, String query) {
        if (multiSelect) {
            // мультиселект не дёргаем на события фильтра, поиск всегда возвращает все значения, возвращение false
            // сбрасывает список поиска
            return true;
        }
        return super.itemMatchesQuery(item, query);
    }

    @Override
    protected void onBlur(Context context, XElement parent, RecordValue value, NativeEvent event,
                          ValueUpdater<RecordValue> valueUpdater) {
        // The blur is dropped entirely, not postponed. Once the flag is cleared, the edit ends
        // only through doFinishEditing or a later blur.
        if (preventFocusLosing) {
            return;
        }

        super.onBlur(context, parent, value, event, valueUpdater);
    }

    /**
     * Hook for list clicks that onViewClick routes away from the superclass. It receives every
     * multi-select list click and every check-box input click.
     */
    protected void onCheckBoxListViewClick(XElement parent, NativeEvent event) {

    }

    @Override
    protected void onClick(Cell.Context context, XElement parent, NativeEvent event, RecordValue value,
                           ValueUpdater<RecordValue> updater) {
        super.onClick(context, parent, event, value, updater);
        XElement target = (XElement) event.getEventTarget().cast();
        // Read-only cells take no action from these controls. The first element containing the
        // target decides the action, in the order calendar, spinner up, spinner down, clean
        // button, state box.
        if (!isReadOnly()) {
            if (this.getAppearance().dateTriggerIsOrHasChild(parent, target)) {
                onDateTriggerClick(context, parent, event, value, updater);
            } else if (this.getAppearance().spinnerUpIsOrHasChild(parent, target)) {
                onSpinnerUpClick(context, parent, event, value, updater);
            } else if (this.getAppearance().spinnerDownIsOrHasChild(parent, target)) {
                onSpinnerDownClick(context, parent, event, value, updater);
            } else if (this.getAppearance().cleanButtonIsOrHasChild(parent, target)) {
                onCleanButtonClick(context, parent, event, value, updater);
            } else if (hasStateBox) {
                if (getAppearance().getStateBoxElement(parent).isOrHasChild(target)) {
                    event.stopPropagation();
                    Object model = getModel(context);

                    if (model != null) {
                        // The next state comes from the current state, the shift key and the
                        // states allowed by the multi-check bitfield. The CSS class is swapped on
                        // the clicked element right away, and StateValueChangedEvent carries both
                        // states for listeners; the cell value is not changed here.
                        StateBoxState lastValue = StateBoxState.byOrder(getState(model, metadata));
                        StateBoxState nextState = StateBoxState.getNewValue(event.getShiftKey(), lastValue,
                                StateBoxState.getStateFromBitfield(metadata.getEditor().getMultiCheckSet()));

                        target.removeClassName(stateBoxAppearance.getStyle(lastValue));
                        target.addClassName(stateBoxAppearance.getStyle(nextState));

                        StateValueChangedEvent stateEvent = new StateValueChangedEvent(model, lastValue, nextState, metadata);

                        fireEvent(stateEvent);
                    }
                }
            }
        }
    }

    /**
     * Отмечаем, что запрос вернул пустой результат
     */
    @Override
    protected void onEmptyResults(Context context, XElement parent) {
        // collapse reads this flag, so a search with no results closes the list without finishing
        // the edit.
        lastResultWasEmpty = true;
        super.onEmptyResults(context, parent);
    }

    @Override
    protected void onEnterKeyDown(Context context, final Element parent, RecordValue value, NativeEvent event, ValueUpdater<RecordValue> valueUpdater) {
        String text = getText((XElement) parent.cast());

        // With edit-style bits exactly 1, free text matching no list item is replaced by
        // lastValue's text, or by null when there is no last value.
        if (isComboBoxFieldEditedByHand(text) && editStyleBits.equals(1)) {
            text = this.lastValue != null ? this.lastValue.getText() : null;
        }

        // Non-empty text is sent through save support only while checkTypedText is on and the
        // editor config has module and object type. The event is then stopped, so the superclass
        // does not handle Enter; handleResult deals with the answer. After a list choice or saved
        // dialog value, Enter behaves normally.
        if (checkTypedText && !Strings.isNullOrEmpty(text) && saveSupport != null && checkMetadataForSetObjectText()) {
            final StimateFieldSaveSupport.SaveContext saveContext = new StimateFieldSaveSupport.SaveContext(text, this.metadata);
            saveSupport.saveValue(saveContext, new BaseAsyncCallback<ProbableValue>() {
                @Override
                protected void success(ProbableValue result) {
                    saveSupport.handleResult(saveContext, result);
                }
            });
            event.stopPropagation();
        } else {
            super.onEnterKeyDown(context, parent, value, event, valueUpdater);
        }
    }

    @Override
    protected void onFocus(Context context, XElement parent, RecordValue value, NativeEvent event, ValueUpdater<RecordValue> valueUpdater) {
        checkTypedText = true; // сбрасывается каждый раз при начале редактирования

        boolean prevMimicking = mimicking; // mimicking задаётся в super.onFocus
        super.onFocus(context, parent, value, event, valueUpdater);

        // это первый вход в поле - обнуляем признак изменения
        if (mimicking && !prevMimicking) {
            // Runs only when mimicking goes from false to true, so refocusing during the same edit
            // keeps the baseline. originalText is what finishEditing compares for textChanged.
            preventQuerying = false;
            textChanged = false;
            allowTextChangedDetection = true;
            originalText = getText(parent);
            lastKeyCode = -1;
        }
    }

    protected void onListViewEnterKeyDown(XElement parent, NativeEvent event) {
        // collapse may also end the edit when finish-on-select is enabled.
        collapse(lastContext, parent);
    }

    protected void onListViewSelectionChanged(List<RecordValue> selection) {
        if (ignoreSelectionChange) {
            return;
        }

        // The text becomes the selected labels joined by ';', the same delimiter parse splits on.
        // Example: selecting A and C gives "A;C".
        if (multiSelect) {
            // не следует выставлять признак, так как изменение текста в этом случае происходит не редактированием
            // а программной установкой выбранных значений
            allowTextChangedDetection = false;
            setText(lastParent, Lists.join(selection, MULTI_VALUE_TEXT_DELIMITER, item -> getLabelProvider().getLabel(item)));
        }
    }

    /**
     * Обработка на нажатие мышки
     */
    @Override
    protected void onMouseDown(XElement parent, NativeEvent event) {
        // preventDefault on mousedown stops the browser moving focus off the input. These branches
        // only set the pressed look; the actions run in onClick.
        super.onMouseDown(parent, event);

        XElement target = (XElement) event.getEventTarget().cast();
        if (!isReadOnly()) {
            if (this.getAppearance().dateTriggerIsOrHasChild(parent, target)) {
                this.getAppearance().onDateTriggerClick(parent, true);
                event.preventDefault();
            } else if (this.getAppearance().spinnerUpIsOrHasChild(parent, target)) {
                this.getAppearance().onSpinnerUpClick(parent, true);
                event.preventDefault();
            } else if (this.getAppearance().spinnerDownIsOrHasChild(parent, target)) {
                this.getAppearance().onSpinnerDownClick(parent, true);
                event.preventDefault();
            } else if (this.getAppearance().cleanButtonIsOrHasChild(parent, target)) {
                event.preventDefault();
            }
        }
        // The clean button's pressed look is applied here in every case, including read-only
        // cells, which are the ones where setupAppearanceOptions shows it.
        if (hasStateBox && getAppearance().getStateBoxElement(parent).isOrHasChild(target)) {
            event.preventDefault();
        } else if (this.getAppearance().cleanButtonIsOrHasChild(parent, target)) {
            this.getAppearance().onCleanButtonClick(parent, true);
            event.preventDefault();
        }
    }

    @Override
    protected void onMouseOut(XElement parent, NativeEvent event) {
        super.onMouseOut(parent, event);
        XElement target = (XElement) event.getEventTarget().cast();
        onMouseOverOut(parent, target, false);
    }

    @Override
    protected void onMouseOver(XElement parent, NativeEvent event) {
        super.onMouseOver(parent, event);
        XElement target = (XElement) event.getEventTarget().cast();
        onMouseOverOut(parent, target, true);
    }

    /**
     * Рисуем стиль при наведении на контрол или выходе за пределы контрола
     */
    protected void onMouseOverOut(XElement parent, final XElement target, boolean over) {
        // Hover styling applies to editable cells only, and only to the first control that
        // contains the target.
        if (!isReadOnly()) {
            if (this.getAppearance().dateTriggerIsOrHasChild(parent, target)) {
                this.getAppearance().onDateTriggerOver(parent, over);
            } else if (this.getAppearance().spinnerUpIsOrHasChild(parent, target)) {
                this.getAppearance().onSpinnerUpOver(parent, over);
            } else if (this.getAppearance().spinnerDownIsOrHasChild(parent, target)) {
                this.getAppearance().onSpinnerDownOver(parent, over);
            } else if (this.getAppearance().cleanButtonIsOrHasChild(parent, target)) {
                this.getAppearance().onCleanButtonOver(parent, over);
            }
        }
    }

    @Override
    protected void onNavigationKey(Context context, Element parent, RecordValue value, NativeEvent event,
                                   ValueUpdater<RecordValue> valueUpdater) {
        // The key is stored before the superclass handles it, so a collapse caused by Escape can
        // already see it.
        lastKeyCode = event.getKeyCode();
        super.onNavigationKey(context, parent, value, event, valueUpdater);

        switch (event.getKeyCode()) {
            case KeyCodes.KEY_DOWN:
                // Down opens the calendar only when the calendar is the sole extra control and it
                // is closed. Down and Up spin only when the spinner is the sole extra control;
                // down decrements, up increments.
                if (datePickerVisible && !dateMenuExpanded && !comboButtonVisible && !buttonVisible && !spinnerVisible) {
                    expandDateMenu(context, (XElement) parent.cast(), value, valueUpdater);
                } else if (spinnerVisible && !datePickerVisible && !comboButtonVisible && !buttonVisible) {
                    doSpin(context, (XElement) parent.cast(), value, valueUpdater, false);
                }
                break;
            case KeyCodes.KEY_UP:
                if (spinnerVisible && !datePickerVisible && !comboButtonVisible && !buttonVisible) {
                    doSpin(context, (XElement) parent.cast(), value, valueUpdater, true);
                }
                break;
        }
    }

    @Override
    protected void onSelect(RecordValue item) {
        if (item != null && metadata.isOnCloseUpList()) {
            // Событие CloseUp
            if (!checkScriptHandlerMetadata()) {
                return;
            }
            // Focus is held while the script runs. The callback clears the flag and fires
            // FieldCompletedEditEvent with the result, which is null on failure.
            preventFocusLosing = true;
            BaseAsyncCallback<RecordValueFiltered> callback;
            callback = new BaseAsyncCallback<RecordValueFiltered>() {
                @Override
                protected void onAny(RecordValueFiltered result, Throwable caught) {
                    preventFocusLosing = false;

                    fireEvent(new FieldCompletedEditEvent(getModel(lastContext), result));
                }
            };
            if (beforeAblScriptExecute != null) {
                beforeAblScriptExecute.call(getModel(lastContext), new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        callback.onFailure(caught);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        onCloseUpList(item, callback);
                    }
                });
            } else {
                onCloseUpList(item, callback);
            }

            if (GXT.isIE()) {
                // в IE список сворачивается отложенно
                Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                    @Override
                    public void execute() {
                        StimateFieldCell.this.collapse(lastContext, (XElement) lastParent.cast());
                    }
                });
            } else {
                collapse(lastContext, (XElement) lastParent.cast());
            }
        } else if (item != null && metadata.isOnList() && !metadata.isOnCloseUpList()) {
            // Определяем что это ещё событие списка
            super.onSelect(item);
            // super.onSelect sets the value first. onList is deferred, so the selection completes
            // before the edit is finished and the event fires.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {
                    onList();
                }
            });
        } else {
            super.onSelect(item);
            // The swatch takes the color part of the chosen item's id at once, converted to a hex
            // color.
            if (hasColorBox && item != null && lastContext != null && lastParent != null) {
                getAppearance().getColorBoxElement(lastParent).getStyle()
                        .setBackgroundColor(ColorDelphiUtils.getHexColor(recordValueProperties.color().getLabel(item)));
            }
        }
        lastDialogValue = null;
        this.checkTypedText = false; // если сменили значение к редактированию не возвращаемся
    }

    @Override
    protected void onTriggerClick(Cell.Context context, XElement parent, NativeEvent event, RecordValue value, ValueUpdater<RecordValue> updater) {
        // The default action is kept as a Runnable, so expandDetailsPopup can fall back to it when
        // the details picker turns out empty.
        Runnable defaultTriggerAction = () -> super.onTriggerClick(context, parent, event, value, updater);

        // Fields without details keep the plain list trigger.
        if (Strings.isNullOrEmpty(metadata.getDetails())) {
            defaultTriggerAction.run();
            return;
        }

        // With details, the trigger toggles the popup instead of opening the list.
        if (detailsPopupExpanded) {
            collapseDetailsPopup(context, parent);
        } else {
            expandDetailsPopup(context, parent, value, updater, defaultTriggerAction);
        }
        getInputElement(parent).focus(); // убираем выделение как в стандартной ячейке
    }

    @Override
    protected void onTwinTriggerClick(final Context context, XElement parent, NativeEvent event, RecordValue value, ValueUpdater<RecordValue> updater) {
        super.onTwinTriggerClick(context, parent, event, value, updater);
        // Order of precedence: the handler; the OnEdit script or multiline dialog; the custom
        // dialog; the data-type-2797 folder dialog; the reference-book dialog; the icon dialog;
        // the multiline editor. Otherwise nothing happens beyond the superclass.
        if (twinTriggerClickHandler != null) {
            final ValueUpdater<RecordValue> savedUpdater = lastValueUpdater;//Надо сохранить updater, потому что потом lastValueUpdater будет null

            preventFocusLosing = true;
            twinTriggerClickHandler.handle(context, value, new Consumer<RecordValue>() {
                @Override
                public void accept(RecordValue rv) {
                    preventFocusLosing = false;

                    saveValueToCell(rv, context, parent, savedUpdater);

                    RecordValueFiltered v = new RecordValueFiltered();
                    v.setId(rv.getId());
                    v.setText(rv.getText());

                    fireEvent(new FieldCompletedEditEvent(getModel(context), v));
                }
            });
        } else {
            // An OnEdit field without param options opens the multiline dialog, whatever its data
            // type.
            if (metadata.isOnEdit()) {
                if (checkScriptHandlerMetadata()) {
                    preventFocusLosing = true;
                    BaseAsyncCallback<RecordValueFiltered> callback;

                    callback = new BaseAsyncCallback<RecordValueFiltered>() {
                        @Override
                        protected void onAny(RecordValueFiltered result, Throwable caught) {
                            preventFocusLosing = false;

                            StimateFieldCell.this.fireEvent(new FieldCompletedEditEvent(getModel(context), result));
                        }
                    };
                    if (beforeAblScriptExecute != null) {

                        beforeAblScriptExecute.call(getModel(context), new AsyncCallback<Void>() {
                            @Override
                            public void onFailure(Throwable caught) {
                                callback.onFailure(caught);
                            }

                            @Override
                            public void onSuccess(Void result) {
                                editByScript(context, parent, value, updater, callback);
                            }
                        });
                    } else {
                        editByScript(context, parent, value, updater, callback);
                    }
                } else {
                    CustomStimateFieldDialog customEditorDialog = new MultilineEditorDialog();
                    showCustomDialog(customEditorDialog, context, parent, value, updater);
                }
            } else if (customDialog != null && !customDialog.abort(context, value)) {
                // The custom dialog's abort can veto itself for this context and value; the checks
                // below then apply instead.
                showCustomDialog(customDialog, context, parent, value, updater);
            } else if (Objects.equal(2797, metadata.getDataType())) {
                // textChanged is set as soon as the dialog is shown, before any choice is made.
                CustomStimateFieldDialog customEditorDialog = new SelectFolderDialog();
                showCustomDialog(customEditorDialog, context, parent, value, updater);
                textChanged = true;// устанавливаем признак принудительного изменения
            } else if (metadata.getEditor() != null && metadata.getEditor().getEditorConfig() != null &&
                    metadata.getEditor().getEditorConfig().getObjType() != null && metadata.getEditor().getEditorConfig().getModule() != null
                    && !StimateFieldMetadataUtils.isSimpleType(metadata)) {
                // Demand parameters are prepared first, and the dialog opens in onAny, whatever
                // their outcome.
                if (demandParamsProvider != null) {
                    demandParamsProvider.provideDemandsParams(metadata, new BaseAsyncCallback<Void>() {
                        @Override
                        protected void onAny(Void result, Throwable caught) {
                            createSelectDialog(context, parent, value, updater);
                        }
                    });
                } else {
                    createSelectDialog(context, parent, value, updater);
                }
            } else if (StimateFieldMetadataUtils.isIconType(metadata)) {
                createSelectIconDialog(value);
            } else if (hasMultilineEditor) {
                CustomStimateFieldDialog customEditorDialog = new MultilineEditorDialog();
                showCustomDialog(customEditorDialog, context, parent, value, updater);
            }
        }
    }

    @Override
    protected void onViewClick(XElement parent, NativeEvent event, boolean isDoubleClick, boolean isTriggerClick) {
        Element target = event.getEventTarget().cast();

        // Every multi-select click, and a click on a check-box input in any list, goes to the hook
        // instead of the superclass's item handling. Enter in the list is handled after either
        // path.
        if ("INPUT".equals(target.getTagName())
                && target.hasClassName("CheckBoxListView-checkbox")
                || multiSelect) {
            onCheckBoxListViewClick(parent, event);
        } else {
            super.onViewClick(parent, event, isDoubleClick, isTriggerClick);
        }

        if ("keydown".equals(event.getType()) && event.getKeyCode() == KeyCodes.KEY_ENTER) {
            this.onListViewEnterKeyDown(parent, event);
        }

    }

    protected void setPreventFocusLosing(boolean preventFocusLosing) {
        this.preventFocusLosing = preventFocusLosing;
    }

    @Override
    protected void setupAppearanceOptions(ActionComboBoxCell.AbiComboBoxAppearanceOptions options, RecordValue currentValue) {
        super.setupAppearanceOptions(options, currentValue);
        StimateFieldAppearance.StimateFieldAppearanceOptions stimateOptions = (StimateFieldAppearance.StimateFieldAppearanceOptions) options;

        // The input is read-only if the options, the metadata or the inputNotAllowed bit says so.
        stimateOptions.setReadonly(stimateOptions.isReadonly() || metadata.isReadOnly() ||
                EnumUtils.checkBit(EditStyle.inputNotAllowed, editStyleBits));

        stimateOptions.setStateBoxVisible(hasStateBox);
        stimateOptions.setColorBoxVisible(hasColorBox);
        stimateOptions.setHideTrigger(!comboButtonVisible);
        stimateOptions.setHideTwinTrigger(!buttonVisible);
        stimateOptions.setDatePickerVisible(datePickerVisible);
        stimateOptions.setSpinnerVisible(spinnerVisible);

        stimateOptions.setPassword(EnumUtils.checkBit(EditStyle.password, editStyleBits));
        stimateOptions.setImageUrl(imageUrl);
        // The clean button shows only for a value with text in a field that is not multi-list and
        // where text cannot be typed, and where a list or button can pick a new value. Example: a
        // read-only combo showing "A" gets it; an editable combo does not.
        stimateOptions.setCleanButtonVisible(currentValue != null &&
                (!Strings.isNullOrEmpty(currentValue.getText())) &&
                (!StimateFieldMetadataUtils.isMultiListType(metadata)) &&
                (metadata.isReadOnly() || EnumUtils.checkBit(EditStyle.inputNotAllowed, editStyleBits)) &&
                (comboButtonVisible || buttonVisible)
        );
    }

    @Override
    protected void triggerBlur(Context context, XElement parent, RecordValue value, ValueUpdater<RecordValue> valueUpdater) {
        super.triggerBlur(context, parent, value, valueUpdater);
        // The calendar closes with the blur; collapseDateMenu also finishes the edit.
        if (dateMenu != null && dateMenuExpanded) {
            collapseDateMenu(context, parent);
        }
    }

    protected Date prepareValueForDatePicker(final XElement parent, RecordValue value, boolean isTime) {
        Date d = null;
        // The input text comes first, so the calendar opens on what was typed. If parse throws
        // ParseException, the cell value is converted instead, or today's date is used when there
        // is no value.
        try {
            // берём дату из текста поля, если его удаётся разобрать
            RecordValue rv = getPropertyEditor().parse(getText(parent));
            d = isTime ? DATE_TIME_CONVERTER.convertModelValue(rv) : DATE_CONVERTER.convertModelValue(rv);
        } catch (ParseException e) {
            // иначе берём значение ячейки или текущую дату
            d = value == null ? new Date() : isTime ? DATE_TIME_CONVERTER.convertModelValue(value)
                    : DATE_CONVERTER.convertModelValue(value);
        }
        return d;
    }

    protected void setMetadata(M metadata) {
        this.metadata = metadata;
        EditorMetadata editor = metadata.getEditor();

        // multiSelect and hasColorBox must be known before initView and init build the list view;
        // the other flags are read later and can follow.
        editStyleBits = editor.getEditStyle();
        multiSelect = EnumUtils.checkBit(EditStyle.multiSelect, editStyleBits);
        hasColorBox = EnumUtils.checkBit(EditStyle.colorBox, editStyleBits);

        // A color box always wins over multi-select.
        if (hasColorBox) {
            multiSelect = false;
        }
        // On rebuild the view may be replaced, since initView picks the list type from the flags
        // just set.
        initView(listView);
        init(store);
        hasStateBox = EnumUtils.checkBit(EditStyle.stateBox, editStyleBits);
        datePickerVisible = EnumUtils.checkBit(EditStyle.datePicker, editStyleBits);
        spinnerVisible = EnumUtils.checkBit(EditStyle.spinner, editStyleBits);
        hasMultilineEditor = hasMultilineEditor();
        hasComboBox = EnumUtils.checkBit(EditStyle.comboBox, editStyleBits);
        buttonVisible = EnumUtils.checkBit(EditStyle.button, editStyleBits);
        // Example: a multi-select field without the comboBox bit still shows the list trigger.
        comboButtonVisible = hasComboBox || multiSelect;
        final String buttonImage = metadata.getButtonImage();
        if (!Strings.isNullOrEmpty(buttonImage)) {
            imageUrl = StimateIconsHelper.getBackgroundStyle(StimateIconsHelper.extractIcon(buttonImage));
        }

        // Загрузка значений для выпадающего списка
        if (hasComboBox || multiSelect) {
            // Type-ahead is on only with the expandedComboBox bit.
            setTypeAhead(EnumUtils.checkBit(EditStyle.expandedComboBox, editStyleBits));

            // The proxy is read when each load runs, not when the loader is built, so the proxies
            // assigned below and by setValuesRpcProxy take effect.
            PagingLoader<FilterPagingLoadConfig, PagingLoadResultBean<RecordValue>> loader = new PagingLoader<>(
                    new DataProxy<FilterPagingLoadConfig, PagingLoadResultBean<RecordValue>>() {
                        @Override
                        public void load(FilterPagingLoadConfig loadConfig, final Callback<PagingLoadResultBean<RecordValue>, Throwable> callback) {
                            Callback<PagingLoadResultBean<RecordValue>, Throwable> callbackWrapper = new Callback<PagingLoadResultBean<RecordValue>, Throwable>() {
                                @Override
                                public void onSuccess(PagingLoadResultBean<RecordValue> result) {
                                    onAny();
                                    callback.onSuccess(preProcessListLoadedResult(result));
                                }

                                @Override
                                public void onFailure(Throwable reason) {
                                    onAny();
                                    callback.onFailure(reason);
                                }

                                private void onAny() {
                                    unmaskInputElement(lastParent);
                                }
                            };

                            // The input stays masked and not editable until the load succeeds or
                            // fails; both paths unmask lastParent as it is at completion.
                            maskInputElement(lastParent);

                            // With a demand-params provider, every load builds a fresh
                            // reference-book proxy after the parameters are ready, replacing
                            // valuesRpcProxy.
                            if (demandParamsProvider != null) {
                                demandParamsProvider.provideDemandsParams(metadata, new BaseAsyncCallback<Void>() {
                                    @Override
                                    protected void onAny(Void result, Throwable caught) {
                                        EditorConfig editorConfig = editor.getEditorConfig();
                                        valuesRpcProxy = new RefBookValuesRpcProxy(editorConfig.getModule(), editorConfig.getObjType());
                                        valuesRpcProxy.load(loadConfig, callbackWrapper);
                                    }
                                });
                            } else if (valuesRpcProxy != null) {
                                valuesRpcProxy.load(loadConfig, callbackWrapper);
                            } else {
                                // Total length and offset are 0 here. An empty or missing value
                                // list on a color-box combo therefore gets the default colors in
                                // preProcessListLoadedResult.
                                callbackWrapper.onSuccess(new PagingLoadResultBean<>(metadata.getValues() != null ? Arrays.asList(metadata.getValues()) : Collections.emptyList(), 0, 0));
                            }
                        }
                    });
            // The binding fills the store from each load result.
            loader.addLoadHandler(new LoadResultListStoreBinding<FilterPagingLoadConfig, RecordValue, PagingLoadResultBean<RecordValue>>(store));
            setLoader(loader);
            setMinChars(0);//Добавлять в Dropdown с 0-го символа загруженные данные
            setTriggerAction(ComboBoxCell.TriggerAction.ALL);//Загружать все значения
        }

        // A combo whose editor config names a module, or whose metadata uses demand parameters,
        // reads from the reference book.
        if (hasComboBox && editor.getEditorConfig() != null
                && (editor.getEditorConfig().getModule() != null || metadata.isDemandParams())) {
            EditorConfig editorConfig = editor.getEditorConfig();
            valuesRpcProxy = new RefBookValuesRpcProxy(editorConfig.getModule(), editorConfig.getObjType());
        }

        // Param-options combos with an OnDropDown program replace any reference-book proxy. One
        // fixed short name gets a dedicated request; others run GetParamValues for the program and
        // read values from its Items attribute.
        if (metadata.isParamOptions() && hasComboBox && metadata.isOnDropDown()) {
            if (isHardcodedRequest(metadata))
                valuesRpcProxy = getHardcodedRpcProxy();
            else
                valuesRpcProxy = new RecordValuesRpcProxy() {
                    @Override
                    protected void doLoad(RecordSetPageInfo pageInfo, String filterText, AsyncCallback<RecordValue[]> callback) {
                        StimateCommonRpc.Async.sendCommandAsyncReturnRecordValuesFromRawAttribute(
                                new RpcRequest(DEFAULT_PARAMS_MODULE, "GetParamValues")
                                        .addParameter("ProgID", metadata.getOnDropDown()),
                                "Items",
                                new StimateAsyncResponseCallback<RecordValue[]>() {
                                    @Override
                                    protected void success(StimateAsyncResponse<RecordValue[]> result) {
                                        callback.onSuccess(result.getResult());
                                    }
                                });
                    }
                };
        }

        // Created last, so a subclass factory sees the fully set-up cell.
        saveSupport = createSaveSupport();
    }

    protected StimateFieldSaveSupport<ProbableValue, StimateFieldSaveSupport.SaveContext> createSaveSupport() {
        return new StimateFieldCellSaveSupport();
    }

    private void onCleanButtonClick(Context context, XElement parent, NativeEvent event, RecordValue value, ValueUpdater<RecordValue> updater) {
        // The value is cleared first and the edit is then finished, so the null value is
        // committed.
        setValue(context, parent, null);
        doFinishEditing(parent);
    }

    private boolean checkMetadataForSetObjectText() {
        // Both module and object type must be non-empty for the Enter-time save.
        return metadata.getEditor() != null && metadata.getEditor().getEditorConfig() != null &&
                !Strings.isNullOrEmpty(metadata.getEditor().getEditorConfig().getModule()) &&
                !Strings.isNullOrEmpty(metadata.getEditor().getEditorConfig().getObjType());
    }

    /**
     * Проверяет метаданные ячейки на поддержку многострочного редактирования
     */
    private boolean hasMultilineEditor() {
        // For param options only data type -1 is multiline; for other fields, data types 1 and 9
        // are.
        return metadata.isParamOptions() ? Objects.equal(metadata.getDataType(), -1) :
                (Objects.equal(metadata.getDataType(), 1)
                        || Objects.equal(metadata.getDataType(), 9));
    }

    private void showCustomDialog(CustomStimateFieldDialog customDialog, final Context context, final XElement parent, RecordValue value,
                                  ValueUpdater<RecordValue> updater) {
        // The dialog receives the context and value before it is shown.
        customDialog.setContexValue(context, value);
        preventFocusLosing = true;
        final GroupingHandlerRegistration customDialogHandlerRegistration = new GroupingHandlerRegistration();
        customDialogHandlerRegistration.add(customDialog.addSelectionHandler(e -> {
            // A dialog that asks for refresh only fires FieldCompletedEditEvent with a null value;
            // otherwise the chosen item is saved through lastValueUpdater.
            if (customDialog.needRefresh())
                fireEvent(new FieldCompletedEditEvent(getModel(context), null));
            else
                saveValueToCell(e.getSelectedItem(), context, parent, lastValueUpdater);
        }));
        // Both handlers are removed on hide, so a customDialog reused on later clicks does not
        // pile up handlers.
        customDialogHandlerRegistration.add(customDialog.addDialogHideHandler(e -> {
            resetFocus(context, parent, value);
            preventFocusLosing = false;
            customDialogHandlerRegistration.removeHandler();
        }));
        customDialog.show();
    }

    private void collapseDateMenu(final Context context, final XElement parent) {
        // Called from the menu's hide handler and from triggerBlur, so a second call must return
        // here.
        if (!dateMenuExpanded) {
            return;
        }

        // The flag is cleared before hide(), so the hide handler's call back into this method
        // returns at the guard.
        dateMenuExpanded = false;
        dateMenu.hide();

        fireEvent(context, new CollapseEvent(context));

        doFinishEditing(parent);
    }

    private void collapseDetailsPopup(final Context context, final XElement parent) {
        if (!detailsPopupExpanded) {
            return;
        }

        // The same ordering as collapseDateMenu: the flag is cleared first, so the hide handler's
        // call back returns at once.
        detailsPopupExpanded = false;
        detailsPickerMenu.hide();
        getInputElement(parent).focus();

        // Deferred so the hide and focus change settle first. The flag is cleared before
        // doFinishEditing so onBlur really ends the edit, and an event with a null value is fired
        // only when the picker reports a change.
        Scheduler.get().scheduleDeferred(() -> {
            preventFocusLosing = false;
            doFinishEditing(parent);
            fireEvent(context, new CollapseEvent(context));
            if (detailsPickerMenu.getComponent().isModified()) {
                fireEvent(new FieldCompletedEditEvent(getModel(context), null));
            }

        });
    }

    /**
     * Обработка на изменение значения спиннера
     */
    private void doSpin(Context context, XElement parent, RecordValue value, ValueUpdater<RecordValue> updater, boolean up) {
        if (!isReadOnly()) {
            InputElement input = getInputElement(parent);
            // Empty input spins from "0". If parse fails, the value passed in is used instead.
            String v = input.getValue();

            if ("".equals(v)) {
                v = "0";
            }
            try {
                value = getPropertyEditor().parse(v);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // CellBeforeSelectionEvent lets listeners veto the spin, either through the context's
            // handler manager or through the cell's own handlers.
            boolean cancelled = false;
            if (context instanceof HandlerManagerContext) {
                HandlerManager manager = ((HandlerManagerContext) context).getHandlerManager();
                CellBeforeSelectionEvent<RecordValue> event = CellBeforeSelectionEvent.fire(manager, context, value);
                if (event != null && event.isCanceled()) {
                    cancelled = true;
                }
            } else {
                CellBeforeSelectionEvent<RecordValue> event = CellBeforeSelectionEvent.fire(this, context, value);
                if (!fireCancellableEvent(event)) {
                    cancelled = true;
                }
            }

            if (!cancelled) {
                // A null number becomes 0 instead of being stepped. Example: "5" with up gives
                // "6". The result is written only to the input and is committed when the edit
                // ends.
                Integer newVal = 0;
                Integer nv = NUMBER_CONVERTER.convertModelValue(value);
                if (up) {
                    newVal = nv != null ? nv + 1 : 0;
                    if (!(newVal > spinnerMaxValue.doubleValue() || newVal < spinnerMinValue.doubleValue())) {
                        input.setValue(getPropertyEditor().render(NUMBER_CONVERTER.convertFieldValue(newVal)));
                    } else {
                        return;
                    }
                } else {
                    newVal = nv != null ? nv - 1 : 0;
                    if (!(newVal > spinnerMaxValue.doubleValue() || newVal < spinnerMinValue.doubleValue())) {
                        input.setValue(getPropertyEditor().render(NUMBER_CONVERTER.convertFieldValue(newVal)));
                    } else {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Открытие календаря
     */
    private void expandDateMenu(final Context context, final XElement parent, RecordValue value,
                                ValueUpdater<RecordValue> updater) {
        if (dateMenuExpanded) {
            return;
        }

        dateMenuExpanded = true;

        // saveContext marks this cell as focused. If it was not focused before, focusedCell is
        // reset, so opening the calendar alone does not count as focus.
        final boolean focused = focusedCell != null;

        saveContext(context, parent, null, updater, value);

        if (!focused) {
            focusedCell = null;
        }

        boolean isTime = StimateFieldMetadataUtils.isTimeType(metadata);
        // The picker is prepared before showing, so it opens on the typed or stored date.
        DatePicker picker = getDatePicker(isTime);
        picker.setValue(prepareValueForDatePicker(parent, value, isTime), false);

        // Shown deferred, after the current event has been handled, so the calendar can take
        // focus.
        Scheduler.get().scheduleDeferred(() -> {
            dateMenu.show(parent, new Style.AnchorAlignment(Style.Anchor.TOP_LEFT, Style.Anchor.BOTTOM_LEFT, true));
            dateMenu.getDatePicker().focus();

            fireEvent(context, new ExpandEvent(context));
        });

    }

    /**
     * Обработка на нажатие кнопки деталировки (открыть деталировку)
     */
    private void expandDetailsPopup(final Context context, final XElement parent, RecordValue value,
                                    ValueUpdater<RecordValue> updater, Runnable alternativeAction) {
        if (detailsPopupExpanded) {
            return;
        }

        // The flag is set before the asynchronous load starts. When the picker is empty it is
        // cleared again and the default trigger action runs.
        if (detailsPickerProvider != null) {
            detailsPopupExpanded = true;
            final BaseDetailsPicker detailsPicker = detailsPickerProvider.getDetailsPicker();
            detailsPicker.load(new Runnable() {
                @Override
                public void run() {
                    // Only a non-empty picker opens the popup, after the same focus handling as
                    // the calendar.
                    if (detailsPicker.isEmpty()) {
                        detailsPopupExpanded = false;
                        alternativeAction.run();
                    } else {
                        final boolean focused = focusedCell != null;

                        saveContext(context, parent, null, updater, value);

                        if (!focused) {
                            focusedCell = null;
                        }
                        ComponentMenu<BaseDetailsPicker> menu = (ComponentMenu<BaseDetailsPicker>) getDetailsPickerMenu();
                        preventFocusLosing = true;
                        menu.setComponent(detailsPicker);
                        menu.show(parent, new Style.AnchorAlignment(Style.Anchor.TOP_LEFT, Style.Anchor.BOTTOM_LEFT, true));
                        // The popup is limited to 300 pixels high.
                        menu.setMaxHeight(300);
                        menu.setHeight(-1);

                        fireEvent(context, new ExpandEvent(context));
                    }
                }
            });
        }

    }

    /**
     * Получение календаря
     *
     * @param isTime
     * @return календарь с датой или с датой и временем
     */
    private DatePicker getDatePicker(boolean isTime) {
        // The menu is built once, so the first call decides between the date and date-time pickers
        // for the cell's life.
        if (dateMenu == null) {
            if (isTime)
                setDateMenu(new PickerMenu<DatePicker>(new DateTimePicker()));
            else
                setDateMenu(new PickerMenu<DatePicker>(new AbiDatePicker()));
        }
        return dateMenu.getDatePicker();
    }

    /**
     * Меню с компонентом деталировки
     */
    private ComponentMenu<? extends BaseDetailsPicker> getDetailsPickerMenu() {
        if (detailsPickerMenu == null) {
            // Built once and reused. Ctrl with key code 13 hides it, and Escape is ignored when
            // the key comes from an input element.
            detailsPickerMenu = new ComponentMenu<DocumentDetailsPicker>() {

                @Override
                public void onBrowserEvent(Event event) {
                    super.onBrowserEvent(event);
                    // закрываем окно по ctrl+enter
                    if (13 == event.getKeyCode() && !event.getAltKey() && !event.getShiftKey() && event.getCtrlKey()) {
                        detailsPickerMenu.hide();
                        event.preventDefault();
                        event.stopPropagation();
                    }
                }

                @Override
                protected void onEscape(Event.NativePreviewEvent pe) {
                    // Escape does nothing when no component is set.
                    if (getComponent() != null) {
                        XElement xe = (XElement) pe.getNativeEvent().getEventTarget().cast();
                        if(xe == null || !xe.getNodeName().equalsIgnoreCase("input")) {
                            // ESC в поле ввода не закрывает меню
                            super.onEscape(pe);
                        }
                    }
                }
            };
            // The component is registered with WindowManager while shown, so it is brought to the
            // front above other windows.
            detailsPickerMenu.addShowHandler(e -> {
                WindowManager.get().register(detailsPickerMenu.getComponent());
                WindowManager.get().bringToFront(detailsPickerMenu.getComponent());
            });
            detailsPickerMenu.addHideHandler(e -> {
                WindowManager.get().unregister(detailsPickerMenu.getComponent());
            });

            detailsPickerMenu.setIgnoreSourceWidget(true);

            // Hiding is vetoed while the picker is still editing.
            detailsPickerMenu.addBeforeHideHandler(new BeforeHideEvent.BeforeHideHandler() {
                @Override
                public void onBeforeHide(BeforeHideEvent event) {
                    ComponentMenu<BaseDetailsPicker> source = (ComponentMenu<BaseDetailsPicker>) event.getSource();
                    BaseDetailsPicker component = source.getComponent();
                    if (component.isEditing()) {
                        event.setCancelled(true);
                    }
                }
            });

            // Any hide, including ctrl+Enter, Escape or an outside click, ends the popup through
            // collapseDetailsPopup.
            detailsPickerMenu.addHideHandler(new HideEvent.HideHandler() {
                @Override
                public void onHide(HideEvent event) {
                    collapseDetailsPopup(lastContext, lastParent);
                }
            });
        }
        return detailsPickerMenu;
    }

    /**
     * Обработка нажатие на кнопку календаря
     */
    private void onDateTriggerClick(Context context, XElement parent, NativeEvent event, RecordValue value,
                                    final ValueUpdater<RecordValue> updater) {
        // The pressed look is reset even when the click is then ignored.
        this.getAppearance().onDateTriggerClick(parent, false);

        if (isReadOnly() || isDisabled()) {
            return;
        }

        // With GXT.isWebKit() true, the previous cell's input is blurred first when another cell's
        // trigger is clicked.
        if (GXT.isWebKit() && lastParent != null && lastParent != parent) {
            getInputElement(lastParent).blur();
        }

        // onFocus is called first to start the edit, so the calendar opens with a saved context.
        onFocus(context, parent, value, event, updater);
        expandDateMenu(context, parent, value, updater);
    }

    private void onSpinnerClick(Context context, XElement parent, NativeEvent event, RecordValue value,
                                ValueUpdater<RecordValue> updater, boolean up) {

        // No spin happens while the mask reports incomplete input.
        if (maskPlugin != null && maskPlugin.isInputIncomplete()) {
            return;
        }
        // Focus is given before the spin when GXT.isIE9() or GXT.isGecko() is true, and after it
        // otherwise.
        if (GXT.isIE9() || GXT.isGecko())
            getInputElement(parent).focus();
        // The caret is shifted when the sign changes so it stays after the same digit. Example:
        // caret 1 in "0", spin down gives "-1" and the caret moves to 2.
        boolean positive = (!getText(parent).startsWith("-"));
        if (!isReadOnly() && !isDisabled()) {
            doSpin(context, parent, value, updater, up);
        }
        if (!GXT.isIE9() && !GXT.isGecko())
            getInputElement(parent).focus();
        boolean afterSpinPositive = (!getText(parent).startsWith("-"));
        if (positive && !afterSpinPositive)//в положительном числе появился знак "-"
            cursorPosition++;
        else if (!positive && afterSpinPositive && cursorPosition > 1)//из отрицательного числа пропал знак "-"
            cursorPosition--;
        int length = getText(parent).length();
        if (cursorPosition <= length) {
            select(parent, cursorPosition, 0);
        }
    }

    /**
     * Обработка нажатие на кнопку стрелка вниз спинера
     */
    private void onSpinnerDownClick(Context context, XElement parent, NativeEvent event, RecordValue value,
                                    ValueUpdater<RecordValue> updater) {

        this.getAppearance().onSpinnerDownClick(parent, false);

        onSpinnerClick(context, parent, event, value, updater, false);

    }

    /**
     * Обработка нажатие на кнопку стрелка вверх спинера
     */
    private void onSpinnerUpClick(Context context, XElement parent, NativeEvent event, RecordValue value,
                                  ValueUpdater<RecordValue> updater) {

        this.getAppearance().onSpinnerUpClick(parent, false);

        onSpinnerClick(context, parent, event, value, updater, true);

    }

    private void setDateMenu(final PickerMenu<?> menu) {
        // The old menu's handlers are removed before the new menu is stored.
        if (this.dateMenu != null) {
            dateMenuHandler.removeHandler();
            dateMenuHandler = null;
        }

        this.dateMenu = menu;

        if (dateMenu != null) {
            // When the menu hides, focus returns to the input of lastParent as it was when the
            // menu was set.
            dateMenu.setOnHideFocusElement(getFocusElement(lastParent));

            dateMenuHandler = new GroupingHandlerRegistration();
            // The chosen date is rendered in client format into both the view data and the input.
            // Hiding the menu then runs collapseDateMenu, which finishes the edit and commits the
            // text.
            dateMenuHandler.add(menu.getDatePicker().addValueChangeHandler(event -> {
                RecordValue value = StimateFieldMetadataUtils.isTimeType(metadata) ? DATE_TIME_CONVERTER.convertFieldValue(event.getValue())
                        : DATE_CONVERTER.convertFieldValue(event.getValue());
                String s = getPropertyEditor().render(value);
                FieldCell.FieldViewData viewData = this.ensureViewData(lastContext, lastParent);
                if (viewData != null) {
                    WidgetUtils.setViewDataCurrentValue(viewData, s);
                }

                getInputElement(lastParent).setValue(s);

                menu.hide();
            }));

            dateMenuHandler.add(menu.addHideHandler(event -> collapseDateMenu(lastContext, lastParent)));
        }
    }

    private void maskInputElement(XElement parent) {
        // The input is locked and marked while the list loads, so typing cannot race the load.
        setEditable(parent, false);
        getInputElement(parent).addClassName(getAppearance().getStyle().masked());

    }

    private void unmaskInputElement(XElement parent) {
        getInputElement(parent).removeClassName(getAppearance().getStyle().masked());
        setEditable(parent, true);

    }

    private PagingLoadResultBean<RecordValue> preProcessListLoadedResult(PagingLoadResultBean<RecordValue> result) {
        // Default colors are used only when the result is empty, the field is a color-box combo
        // and the metadata has no values; their map keys become ids.
        if (result.getTotalLength() == 0 && hasColorBox && hasComboBox && Lists.isNullOrEmpty(metadata.getValues())) {
            result.setData(ColorUtils.DEFAULT_COLORS_NAMES.entrySet().stream()
                    .map(e -> new RecordValue(SafeUtils.toString(e.getKey()), e.getValue()))
                    .collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Проверяет, что непустой текст поля не совпадает ни с одним значением списка
     */
    private boolean isComboBoxFieldEditedByHand(String fieldText) {

        // Null or empty text never counts as hand-edited.
        if (fieldText == null || fieldText.isEmpty())
            return false;

        // The text must equal some item's text exactly for the field not to count as hand-edited.
        List<RecordValue> values = getStore().getAll();
        for (RecordValue val : values) {
            String valueText = val.getText();

            if (valueText != null && valueText.equals(fieldText)) {
                return false;
            }
        }

        return true;
    }

    private RecordValuesRpcProxy getHardcodedRpcProxy(){
        // Requests the values of one fixed program in the default module, passing the metadata id,
        // the filter and whether the field is multi-list. Failures are logged and passed on.
        return new RecordValuesRpcProxy() {
            @Override
            protected void doLoad(RecordSetPageInfo pageInfo, String filter, AsyncCallback<RecordValue[]> callback) {
                StimateCommonRpc.Async.getParamValues(DEFAULT_PARAMS_MODULE, "RendHistoryParamsРаботающие", metadata.getId(), filter,
                        StimateFieldMetadataUtils.isMultiListType(metadata), new AsyncCallback<ParamValues>() {
                            @Override
                            public void onFailure(Throwable throwable) {
                                GWT.log("Hardcoded request fail! Cause: \n" + throwable.getMessage());
                                callback.onFailure(throwable);
                            }

                            @Override
                            public void onSuccess(ParamValues paramValues) {
                                callback.onSuccess(paramValues.getValues());
                            }
                        });
            }
        };
    }

    private boolean isHardcodedRequest(M metadata){
        if (metadata.getShortName() == null)
            return false;

        // True only for one exact short name; a null short name gives false.
        return metadata.getShortName().equals("ТрудовойДоговор");
    }
}
