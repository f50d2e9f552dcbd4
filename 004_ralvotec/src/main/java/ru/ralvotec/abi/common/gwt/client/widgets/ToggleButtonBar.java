/*
 * Builds a toolbar of toggle buttons in one ToggleGroup, so at most one is pressed, and tracks the
 * id of the pressed button. A user click reaches the button's value-change handler, which updates
 * the id and fires the bar's event only when the pressed button actually changes.
 * setPressedToggleButton sets the state from code, pressing one button and releasing the rest
 * without button events, and fires the bar event only on request.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.util.ToggleGroup;
import com.sencha.gxt.widget.core.client.button.ToggleButton;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Панель инструментов с группой взаимоисключающих кнопок-переключателей; значение панели - идентификатор
 * нажатой кнопки. Смена нажатой кнопки пользователем сообщается событием {@link ValueChangeEvent}.
 */
public class ToggleButtonBar<T> extends ToolBar implements HasValueChangeHandlers<T> {

    /**
     * Keyed by id and kept in insertion order. setPressedToggleButton finds buttons through this
     * map.
     */
    private final Map<T, ToggleButton> buttons = new LinkedHashMap<>();

    private final ToggleGroup group = new ToggleGroup();

    /**
     * Null until a button is pressed, either by the user or through setPressedToggleButton.
     */
    private T pressedButtonId;

    public ToggleButton addToggleButton(String text, T id) {
        return addToggleButton(text, id, false);
    }

    public ToggleButton addToggleButton(String text, T id, boolean pressed) {
        ToggleButton button = new ToggleButton(text);
        // A pressed button cannot be released by clicking it again, so the bar keeps its selection
        // once it has one.
        button.setAllowDepress(false);
        button.addValueChangeHandler(e -> {
            // Ignores releases and repeats of the current id. Because id.equals is called, ids
            // must not be null.
            if (Boolean.TRUE.equals(e.getValue()) && !id.equals(pressedButtonId)) {
                pressedButtonId = id;
                ValueChangeEvent.fire(this, id);
            }
        });
        buttons.put(id, button);
        group.add(button);
        add(button);
        if (pressed) {
            // The initial state is set without firing an event.
            setPressedToggleButton(id, false);
        }
        return button;
    }

    /**
     * @param fireEvent сообщить о смене нажатой кнопки событием
     */
    public void setPressedToggleButton(T id, boolean fireEvent) {
        ToggleButton button = buttons.get(id);
        if (button == null) {
            // An unknown id fails before any state changes.
            throw new IllegalArgumentException("Кнопка [" + id + "] не найдена");
        }
        pressedButtonId = id;
        for (ToggleButton b : buttons.values()) {
            // false suppresses the buttons' own events, so their handlers stay silent and the bar
            // fires at most the single event below.
            b.setValue(b == button, false);
        }
        if (fireEvent) {
            ValueChangeEvent.fire(this, id);
        }
    }

    public T getPressedButtonId() {
        return pressedButtonId;
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }
}
