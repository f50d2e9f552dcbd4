/*
 * Modal dialog for the settings of a number sequence: which sequence is used, how often its
 * counter resets, the next number and, in one reset mode, a maximum number. Settings travel as a
 * string map keyed by the constants below. The constructor fills the form from a given map or,
 * without one, fetches the map from the server's "sequence" module. Picking another sequence
 * reloads its settings, the delete button removes the current sequence and loads the next one, and
 * OK sends the form as SequenceSetParams before closing unless dontSave is set.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.IntegerSpinnerField;
import com.sencha.gxt.widget.core.client.form.SimpleComboBox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Диалог установки н-ра для последовательности
 */
public class SequenceDialog extends Dialog {
    /**
     * These keys are shared by the maps that come back from the server and the map that getValue
     * builds for saving.
     */
    public static final String MAXNUMBER_KEY = "MaxNumber";
    public static final String CURRENT_KEY = "Current";
    /**
     * Its value is a comma-separated list of sequence names, and setValues selects the first one.
     */
    public static final String SEQUENCES_KEY = "Sequences";
    public static final String CURRENT_SEQUENCE_KEY = "Name";
    public static final String RANGE_KEY = "Range";
    /**
     * Reset mode labels; a mode is sent and read back as its position in this array, so the order
     * matters, and only the entry at index 4 makes the maximum number apply.
     */
    private final String[] range = new String[]{
            "Никогда"                         // 0
            , "Каждый месяц"                  // 1
            , "Каждый квартал"                // 2
            , "Каждый год"                    // 3
            , "До установленного номера"      // 4
    };
    // ui
    private TextButton deleteSequenceButton;
    private SimpleComboBox<String> sequenceComboBox;
    private SimpleComboBox<String> rangeComboBox;
    private IntegerSpinnerField nextNumberField;
    private IntegerSpinnerField maxNumberField;
    private FieldLabel maxNumberFieldFieldLabel;

    /**
     * When true, OK closes the dialog without sending SequenceSetParams to the server.
     */
    private boolean dontSave;

    /**
     * The form is built first because setValues writes into its fields; a non-null params map is
     * shown at once, otherwise the settings of currentSequenceName are loaded asynchronously.
     */
    public SequenceDialog(String currentSequenceName, Map<String, String> params) {
        setMaximizable(false);
        setResizable(false);
        setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
        setOnEsc(true);
        setModal(true);
        setHideOnButtonClick(true);
        setHeadingText("Настройка последовательности номеров");
        setMinWidth(250);
        setMinHeight(100);
        buildView();

        // грузим набор параметров
        if (params != null) {
            setValues(currentSequenceName, params);
        } else {
            reload(currentSequenceName);
        }

    }

    /**
     * Builds the map that the save request sends. The name, the next number and the mode index are
     * always included. For example, choosing the fifth mode with a maximum of 999 also adds Range
     * "4" and MaxNumber "999".
     */
    public Map<String, String> getValue() {
        HashMap<String, String> map = new HashMap<>();
        map.put(CURRENT_SEQUENCE_KEY, sequenceComboBox.getValue());
        // OK is refused while the next number field is empty, so it holds a number here.
        map.put(CURRENT_KEY, nextNumberField.getValue().toString());
        // Lists.indexOf maps the chosen label back to its position in range, and that position is
        // what is sent under RANGE_KEY.
        int rangeIndex = Lists.indexOf(rangeComboBox.getValue(), range);
        map.put(RANGE_KEY, String.valueOf(rangeIndex));
        // если диапазон обнуления, то записываем максимальный
        if (rangeIndex == 4) {
            map.put(MAXNUMBER_KEY, maxNumberField.getValue().toString());
        }
        return map;
    }

    /*
     * Заполнение значений на форме
     */
    public void setValues(String currentSequenceName, Map<String, String> params) {
        // Детектим последовательности
        String[] sequences = null;
        // A non-empty SEQUENCES_KEY list replaces currentSequenceName with its first entry;
        // without that list, the given name, if any, becomes the only entry.
        if (params != null && !Strings.isNullOrEmpty(params.get(SEQUENCES_KEY))) {
            sequences = params.get(SEQUENCES_KEY).split(",");
            if (sequences.length > 0) {
                currentSequenceName = sequences[0];
            }
        } else if (!Strings.isNullOrEmpty(currentSequenceName)) {
            sequences = new String[]{currentSequenceName};
        }
        // Util.parseInt returns the default 0 for a value it cannot read, so a missing RANGE_KEY
        // selects the first mode.
        int maxNumber = Util.parseInt(params.get(MAXNUMBER_KEY), 0);
        int rangeIndex = Util.parseInt(params.get(RANGE_KEY), 0);
        int currentNumber = Util.parseInt(params.get(CURRENT_KEY), 0);
        // rangeIndex is used directly as an index into range, so it must be between 0 and 4.
        rangeComboBox.setValue(range[rangeIndex]);

        // The maximum field is shown only for the fifth mode, which is also the only case where
        // getValue sends it.
        maxNumberFieldFieldLabel.setVisible(rangeIndex == 4);
        maxNumberField.setValue(maxNumber);

        nextNumberField.setValue(currentNumber);

        // Заполняем еобходимые значения
        if (sequences != null && sequences.length > 0) {
            // The store is cleared and then refilled with the names.
            sequenceComboBox.getStore().clear();
            sequenceComboBox.getStore().addAll(Arrays.asList(sequences));
        } else {
            sequenceComboBox.getStore().clear();
        }

        // Delete and OK are enabled only when a sequence is selected, because both act on the
        // selected name.
        boolean sequenceNotNull = !Strings.isNullOrEmpty(currentSequenceName);
        if (sequenceNotNull) {
            sequenceComboBox.setValue(currentSequenceName);
        } else {
            sequenceComboBox.clear();
        }
        deleteSequenceButton.setEnabled(sequenceNotNull);
        setEnabledOkButton(sequenceNotNull);
    }

    /**
     * Lays out three rows: the sequence picker with its delete button, the reset mode with the
     * next number, and the maximum number row, which starts hidden. OK also starts disabled until
     * setValues finds a sequence.
     */
    private void buildView() {
        VerticalLayoutContainer vl = new VerticalLayoutContainer();
        sequenceComboBox = new SimpleComboBox<>(new StringLabelProvider<String>());
        // Selecting a sequence fetches its stored settings and overwrites any unsaved edits on the
        // form.
        sequenceComboBox.addSelectionHandler(e -> {
            if (e.getSelectedItem() != null) {
                reload(e.getSelectedItem());
            }
        });
        // Not editable, so only names in the store can be chosen; TriggerAction.ALL lists every
        // entry when the list opens instead of filtering by the current text.
        sequenceComboBox.setEditable(false);
        sequenceComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        sequenceComboBox.setWidth(300);
        // Кнопка удаления последовательности
        deleteSequenceButton = new TextButton("Удалить", (SelectEvent.SelectHandler) e -> {
            // Удаляем последовательность и перезачитываем параметры
            RpcRequest deleteRequest = new RpcRequest("sequence", "DeleteSequence")
                    .addParameter(CURRENT_SEQUENCE_KEY, sequenceComboBox.getValue());
            // The delete request already holds the name, so the name can now leave the store. The
            // next sequence is the first one left, or null when none remain, and in that case the
            // params request carries no name.
            sequenceComboBox.getStore().remove(sequenceComboBox.getValue());
            String nextSequenceName = sequenceComboBox.getStore().size() > 0 ? sequenceComboBox.getStore().get(0) : null;
            // Deleting and loading the next sequence's settings go in one batch, and the HashMap
            // reply refills the whole form through setValues.
            StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{
                            deleteRequest
                            , createSequenceGetParamsRequest(nextSequenceName)
                    }, null,
                    new ClientAsyncCallback<HashMap<String, String>>(this) {
                        @Override
                        protected void success(HashMap<String, String> result) {
                            setValues(nextSequenceName, result);
                        }
                    });
        });
        // setValues enables this button once a sequence is selected.
        deleteSequenceButton.setEnabled(false);
        HBoxLayoutContainer hBoxLayoutContainer = new HBoxLayoutContainer(HBoxLayoutContainer.HBoxLayoutAlign.BOTTOM);
        BoxLayoutContainer.BoxLayoutData ld = new BoxLayoutContainer.BoxLayoutData();
        ld.setFlex(1);
        hBoxLayoutContainer.add(createFieldLabel(sequenceComboBox, "Название последовательности", FormPanel.LabelAlign.TOP), ld);
        hBoxLayoutContainer.add(deleteSequenceButton, new BoxLayoutContainer.BoxLayoutData(new Margins(0, 0, 3, 0)));
        vl.add(hBoxLayoutContainer, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        vl.add(new HTML("<hr/>"));

        rangeComboBox = new SimpleComboBox<>(new StringLabelProvider<String>());
        rangeComboBox.getStore().addAll(Arrays.asList(this.range));
        rangeComboBox.setEditable(false);
        rangeComboBox.setAllowBlank(false);
        rangeComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        rangeComboBox.setWidth(180);

        // A required field that accepts any int, including negatives, because its minimum is
        // lowered to Integer.MIN_VALUE.
        nextNumberField = new IntegerSpinnerField();
        nextNumberField.setAllowBlank(false);
        nextNumberField.setAllowNegative(true);
        nextNumberField.setMinValue(Integer.MIN_VALUE);

        hBoxLayoutContainer = new HBoxLayoutContainer(HBoxLayoutContainer.HBoxLayoutAlign.BOTTOM);
        ld = new BoxLayoutContainer.BoxLayoutData(new Margins(0, 3, 0, 0));
        ld.setFlex(1);
        hBoxLayoutContainer.add(createFieldLabel(rangeComboBox, "Частота обновления", FormPanel.LabelAlign.TOP), ld);
        hBoxLayoutContainer.add(createFieldLabel(nextNumberField, "Следующий номер", FormPanel.LabelAlign.TOP));
        vl.add(hBoxLayoutContainer, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        maxNumberField = new IntegerSpinnerField();
        maxNumberField.setAllowNegative(true);
        vl.add(maxNumberFieldFieldLabel = createFieldLabel(maxNumberField, "Максимальный номер", FormPanel.LabelAlign.LEFT), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        maxNumberFieldFieldLabel.setLabelWidth(180);
        // чтобы компонент занимал место и не выглядывало поле при показе только на ходу заполнения поля
        maxNumberFieldFieldLabel.setHideMode(Style.HideMode.VISIBILITY);
        // выравниваем по правой стороне
        maxNumberFieldFieldLabel.addStyleName(AbiCommonResources.CSS.alignRight());
        // The row stays hidden until the fifth mode is chosen, either here or in setValues.
        maxNumberFieldFieldLabel.setVisible(false);

        // Keeps the maximum row visible only while the fifth mode is selected.
        rangeComboBox.addSelectionHandler(e -> {
            maxNumberFieldFieldLabel.setVisible(range[4].equals(e.getSelectedItem()));
        });
        setEnabledOkButton(false);
        add(vl);
        setFocusWidget(sequenceComboBox);
    }

    private FieldLabel createFieldLabel(IsWidget isWidget, String label, FormPanel.LabelAlign labelAlign) {
        FieldLabel fieldLabel = new FieldLabel(isWidget, label);
        fieldLabel.setLabelAlign(labelAlign);
        return fieldLabel;
    }

    // запрос загрузки данных с сервера
    private void reload(String currentSequenceName) {
        // Masks the dialog while a single SequenceGetParams request runs, then passes the reply to
        // setValues, which fills every field.
        Mask.mask(this, "Загрузка...");
        StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{
                        createSequenceGetParamsRequest(currentSequenceName)
                }, null,
                new ClientAsyncCallback<HashMap<String, String>>(this) {
                    @Override
                    protected void success(HashMap<String, String> result) {
                        setValues(currentSequenceName, result);
                    }
                });
    }

    private RpcRequest createSequenceGetParamsRequest(String sequenceName) {
        RpcRequest request = new RpcRequest("sequence", "SequenceGetParams");
        // A null or empty name leaves out the Name parameter, as happens after the last sequence
        // is deleted.
        if (!Strings.isNullOrEmpty(sequenceName)) {
            request.addParameter(CURRENT_SEQUENCE_KEY, sequenceName);
        }
        return request;
    }

    @Override
    protected void onButtonPressed(final TextButton textButton) {
        // An empty next number is not sent: the field is marked and the dialog stays open.
        if (getPredefinedButton(textButton) == Dialog.PredefinedButton.OK && !nextNumberField.validate()) {
            return;
        }
        // Saving comes before closing: the dialog closes through the OK path only when
        // SequenceSetParams succeeds, and on failure it is hidden directly.
        if (getPredefinedButton(textButton) == Dialog.PredefinedButton.OK
                && !dontSave) {
            mask("Сохранение...");
            RpcRequest request = new RpcRequest("sequence", "SequenceSetParams");
            request.getParameters().putAll(getValue());
            StimateCommonRpc.Async.sendCommand(request, new ClientAsyncCallback<Void>() {
                @Override
                protected void failure(Throwable caught) {
                    hide();
                }

                @Override
                protected void success(Void result) {
                    SequenceDialog.super.onButtonPressed(textButton);
                }
            });
        } else {
            // Cancel, and OK while dontSave is set, close at once through the base dialog.
            super.onButtonPressed(textButton);
        }
    }

    public boolean isDontSave() {
        return dontSave;
    }

    public void setDontSave(boolean dontSave) {
        this.dontSave = dontSave;
    }

    public void setEnabledOkButton(boolean enabled) {
        TextButton button;
        // Does nothing when no OK button is found.
        if ((button = getButton(PredefinedButton.OK)) != null) {
            button.setEnabled(enabled);
        }
    }
}
