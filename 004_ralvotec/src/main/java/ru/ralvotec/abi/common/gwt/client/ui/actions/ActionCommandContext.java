package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.gwt.event.dom.client.KeyCodeEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Контекст запуска действия
 * 
 */
public class ActionCommandContext {

	/**
	 * The action that started this run; the component is null for hotkey launches.
	 */
	private Action action;
	private ActionComponent component;
	private KeyCodeEvent<?> hotkeyEvent;

	/**
	 * Package-private, so only this package creates contexts; Action passes a null event for
	 * component launches.
	 */
	ActionCommandContext(Action action, ActionComponent component, KeyCodeEvent<?> hotkeyEvent) {
		this.action = action;
		this.component = component;
		this.hotkeyEvent = hotkeyEvent;
	}

	/**
	 * Действие
	 * 
	 * @return Действие
	 */
	@Nonnull
	public Action getAction() {
		return action;
	}

	/**
	 * Виджет, через который запускалось действие
	 * 
	 * @return Виджет (при запуске через горячую клавишу - null)
	 */
	@Nullable
	public ActionComponent getComponent() {
		return component;
	}

	/**
	 * Признак запуска действия по нажатию горячей клавиши
	 * 
	 * @return Горячая клавиша
	 */
	public boolean isHotkey() {
		// Tells a hotkey launch from a component launch by whether an event is present.
		return hotkeyEvent != null;
	}

	/**
	 * Событие нажатия горячей клавиши
	 * 
	 * @return Событие
	 */
	@Nullable
	public KeyCodeEvent<?> getHotkeyEvent() {
		return hotkeyEvent;
	}
}
