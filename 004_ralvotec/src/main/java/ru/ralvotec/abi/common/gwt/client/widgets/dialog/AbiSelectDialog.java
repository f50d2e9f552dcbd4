package ru.ralvotec.abi.common.gwt.client.widgets.dialog;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;

/**
 * ДиалоГ выбора. По сути диалоГ, который имеет (обычно) объект-поставщик значения
 * Также может быть и режим, в котором ничего не выбирается. В этом случае не видно кнопки выбора и все это забота пользователя класса
 */
public abstract class AbiSelectDialog<T> extends Dialog implements HasSelectionHandlers<T> {

    protected boolean selectionEnabled = true;

    public AbiSelectDialog() {
        this(true);
    }

    /**
     * Конструктор с флагом доступности события выбора значения
     */
    public AbiSelectDialog(boolean enableSelection) {
        // Selection mode decides the button set: OK and Cancel when selecting, only Close
        // otherwise.
        setSelectionEnabled(enableSelection);
        setMaximizable(true);
        setOnEsc(true);
        setModal(true);
        setHideOnButtonClick(true);
        setBlinkModal(true);
        setMinWidth(200);
        setMinHeight(100);
    }

    @Override
    protected void onButtonPressed(TextButton button) {
        // The selection event is fired before the base handler, which may hide the dialog because
        // hide-on-button-click is set.
        if (getPredefinedButton(button) == PredefinedButton.OK) {
            T value = getSelection();
            SelectionEvent.fire(this, value);
        }
        super.onButtonPressed(button);
    }

    abstract protected T getSelection(); // получить значение. По нажатию на "Ок"

    public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler) {
        return addHandler(handler, SelectionEvent.getType());
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(boolean enableSelection) {
        this.selectionEnabled = enableSelection;
        if (enableSelection)
            setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
        else
            setPredefinedButtons(PredefinedButton.CLOSE);
    }

    /**
     * Устанавливает доступность кнопки OK
     *
     * @param enabled Доступность кнопки
     */
    public void setEnabledOkButton(boolean enabled) {
        TextButton ok;
        // Without selection mode there is no OK button, so the lookup returns null and nothing is
        // changed.
        if ((ok = getButton(PredefinedButton.OK)) != null)
            ok.setEnabled(enabled);
    }

    /**
     * Немедленно выполнить обработчик окончания диалоГа как будто была нажата кнопка ОК.
     */
    public void forceSelection() {
        // Passes whatever getButton returns for OK; in the Close-only mode that may be null.
        onButtonPressed(getButton(PredefinedButton.OK));
    }

}
