package ru.ralvotec.abi.common.gwt.client.widgets.dialog;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;

/**
 * Асинхронный ДиалоГ выбора. По сути диалоГ, который имеет (обычно) объект-поставщик значения
 * Также может быть и режим, в котором ничего не выбирается. В этом случае не видно кнопки выбора и все это забота пользователя класса
 */
public abstract class AbiSelectDialogAsync<T> extends AbiSelectDialog<T> {

    private T selection;

    public AbiSelectDialogAsync() {
    }

    /**
     * Конструктор с флагом доступности события выбора значения
     */
    public AbiSelectDialogAsync(boolean enableSelection) {
        super(enableSelection);
    }

    abstract protected void getSelection(final AsyncCallback<T> callback);// получить значение. По нажатию на "Ок"

    @Override
    protected T getSelection() {
        return selection;
    }

    /**
     * The OK press is deferred until the value arrives; the base handler (selection event and
     * hiding) runs only on success.
     */
    protected void onButtonPressed(final TextButton button) {
        if (getPredefinedButton(button) == Dialog.PredefinedButton.OK) {
            mask("Сохранение результата...");
            getSelection(new AsyncCallback<T>() {
                @Override
                public void onFailure(Throwable caught) {
                    unmask();
                    // On failure the dialog is hidden without firing a selection event.
                    hide();
                }

                @Override
                public void onSuccess(T result) {
                    // Stored before calling the base handler, whose getSelection() reads this
                    // field.
                    selection = result;
                    unmask();
                    AbiSelectDialogAsync.super.onButtonPressed(button);
                }
            });

        } else {
            super.onButtonPressed(button);
        }
    }

}
