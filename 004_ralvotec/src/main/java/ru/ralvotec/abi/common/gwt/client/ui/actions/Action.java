package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.StateChangeStrategy;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Универсальное действие
 * 
 * Объект может быть связан с любым количеством кнопок,
 * пунктов меню. При изменении параметров действия изменения автоматически отразятся
 * на связанных кнопках и пунктах меню.
 * 
 */
public class Action {

	/**
	 * Lower-case key names mapped to key codes for hotkey parsing; some names are aliases, such as
	 * del/delete, esc/escape and ins/insert.
	 */
	private static final Map<String, Integer> KEY_CODES_MNEMONICS = new HashMap<>();
	
	static {
		KEY_CODES_MNEMONICS.put("backspace", 8);
		KEY_CODES_MNEMONICS.put("del", 46);
		KEY_CODES_MNEMONICS.put("delete", 46);
		KEY_CODES_MNEMONICS.put("down", 40);
		KEY_CODES_MNEMONICS.put("end", 35);
		KEY_CODES_MNEMONICS.put("enter", 13);
		KEY_CODES_MNEMONICS.put("esc", 27);
		KEY_CODES_MNEMONICS.put("escape", 27);
		KEY_CODES_MNEMONICS.put("f1", 112);
		KEY_CODES_MNEMONICS.put("f2", 113);
		KEY_CODES_MNEMONICS.put("f3", 114);
		KEY_CODES_MNEMONICS.put("f4", 115);
		KEY_CODES_MNEMONICS.put("f5", 116);
		KEY_CODES_MNEMONICS.put("f6", 117);
		KEY_CODES_MNEMONICS.put("f7", 118);
		KEY_CODES_MNEMONICS.put("f8", 119);
		KEY_CODES_MNEMONICS.put("f9", 120);
		KEY_CODES_MNEMONICS.put("f10", 121);
		KEY_CODES_MNEMONICS.put("f11", 122);
		KEY_CODES_MNEMONICS.put("f12", 123);
		KEY_CODES_MNEMONICS.put("home", 36);
		KEY_CODES_MNEMONICS.put("insert", 45);
		KEY_CODES_MNEMONICS.put("ins", 45);
		KEY_CODES_MNEMONICS.put("left", 37);
		KEY_CODES_MNEMONICS.put("pagedown", 34);
		KEY_CODES_MNEMONICS.put("pageup", 33);
		KEY_CODES_MNEMONICS.put("right", 39);
		KEY_CODES_MNEMONICS.put("space", 32);
		KEY_CODES_MNEMONICS.put("tab", 9);
		KEY_CODES_MNEMONICS.put("up", 38);
	}
	
	private String id;

	public String getId() {
		return id;
	}

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		// Every bound component is updated, so the change shows everywhere at once.
		forEachComponent(ActionComponent::setTitle, title);
	}

	private ImageResource icon;

	public ImageResource getIcon() {
		return icon;
	}

	public void setIcon(ImageResource icon) {
		this.icon = icon;
		forEachComponent(ActionComponent::setIcon, icon);
	}

	private String hotkey;
	private ActionCommand command;
	private boolean enabled = true;
	private boolean visible = true;

	private List<ActionComponent> components = new ArrayList<>();
	
	private boolean altKey;
	private boolean shiftKey;
	private boolean ctrlKey;
	private int code;
	private String hint;
	private Map<String, Object> data;
	private boolean permanentDisabled;
	private boolean stopHotKeyEventPropagation = true;

	//Параметры состояния действия
	private ActionState state;
	private final List<ActionState> allowedStates = new ArrayList<>();
	private StateChangeStrategy stateChangeStrategy;

	/**
	 * Конструктор действия
	 * 
	 * @param id Идентификатор
	 * @param command Команда
	 */
	public Action(@Nonnull String id, ActionCommand command) {
		this(id, null, command);
	}

	/**
	 * Конструктор действия
	 * 
	 * @param id Идентификатор
	 * @param title Заголовок
	 * @param command Команда
	 */
	public Action(@Nonnull String id, String title, ActionCommand command) {
		this(id, title, null, command);
	}

	/**
	 * Конструктор действия
	 * 
	 * @param id Идентификатор
	 * @param title Заголовок
	 * @param icon Иконка
	 * @param command Команда
	 */
	public Action(@Nonnull String id, String title, ImageResource icon, ActionCommand command) {
		this(id, title, icon, null, command);
	}

	/**
	 * Конструктор действия
	 * 
	 * @param id Идентификатор
	 * @param title Заголовок
	 * @param icon Иконка
	 * @param hotkey Горячая клавиша
	 * @param command Команда
	 */
	public Action(String id, String title, ImageResource icon, String hotkey, ActionCommand command) {
		Preconditions.checkNotNull(id);
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.hotkey = hotkey;
		if (!Strings.isNullOrEmpty(hotkey)) {
			setHotkey(hotkey);
		}
		this.command = command;
	}

	/**
	 * Вернуть флаг доступности
	 * 
	 * @return Доступен
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Установить флаг доступности
	 * 
	 * @param enabled Доступен
	 */
	public void setEnabled(boolean enabled) {
		// Once permanently disabled, enabling is silently ignored and bound components are not
		// updated.
		if (permanentDisabled) {
			return;	
		}
		this.enabled = enabled;
		forEachComponent(ActionComponent::setEnabled, enabled);
	}

	/**
	 * Вернуть флаг видимости
	 * 
	 * @return Видимость
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Установить флаг видимости
	 * 
	 * @param visible Видимость
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		forEachComponent(ActionComponent::setVisible, visible);
	}

	/**
	 * Вернуть горячую клавишу
	 * 
	 * @return Горячая клавиша
	 */
	public String getHotkey() {
		return hotkey;
	}

	/**
	 * Установить горячую клавишу
	 * 
	 * @param hotkey Горячая клавиша
	 */
	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
		
		// A null hotkey throws here, and so does an empty or "+"-only string, because the list is
		// empty when the last key is read. Example: "Ctrl + S" gives ["Ctrl", "S"].
		List<String> keysList = Splitter.on('+').omitEmptyStrings().trimResults().splitToList(hotkey);
		
		//Устанавливаем признаки клавиш alt/shift/ctrl
		ImmutableSet<String> keys = FluentIterable.from(keysList).transform(key -> key.toLowerCase()).toSet();
		// Modifiers count wherever they occur in the string and are matched case-insensitively.
		altKey = keys.contains("alt");
		ctrlKey = keys.contains("ctrl");
		shiftKey = keys.contains("shift");
		
		//Получаем код клавиши
		String lastKey = keysList.get(keysList.size() - 1);
		Integer code = KEY_CODES_MNEMONICS.get(lastKey.toLowerCase());
		if (code == null) {
			// A single character falls back to its code point; "S" gives 83 but "s" gives 115, so
			// case matters for letters.
			if (lastKey.length() == 1) {
				code = lastKey.codePointAt(0);
			} else {
				throw new IllegalArgumentException("Для клавиши [" + lastKey + "] не найден код. Проверьте правильность указания клавиши.");
			}
		}
		// Fields are assigned before a failure can happen only for the modifiers; on an exception,
		// hotkey and modifier flags are already changed while code keeps its old value.
		this.code = code;
		forEachComponent(ActionComponent::setHotkey, hotkey);
	}

	/**
	 * Вернуть команду
	 * 
	 * @return Команда
	 */
	public ActionCommand getCommand() {
		return command;
	}

	/**
	 * Установить команду
	 * 
	 * @param command Команда
	 */
	public void setCommand(ActionCommand command) {
		this.command = command;
	}

	/**
	 * Вернуть хинт
	 * 
	 * @return Хинт
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Установить хинт
	 * 
	 * @param hint Хинт
	 */
	public void setHint(String hint) {
		this.hint = hint;
		forEachComponent(ActionComponent::setHint, hint);
	}

	/**
	 * Установить активное состояние
	 * 
	 * @param state Активное состояние действия для действий, которые изменяют свое состояние
	 */
	public void setState(ActionState state) {
		// The state must be one of those given to setStates; before setStates every call fails.
		Preconditions.checkArgument(allowedStates.contains(state),
				"Состояние " + state + " не может быть установлено, т.к оно не входит в список доступных состояний действия");
		this.state = state;
		// applyState receives this action and may change its properties.
		this.state.applyState(this);
	}

	/**
	 * Получить активное состояние
	 * 
	 * @return Активное состояние действия для действий, которые изменяют свое состояние
	 */
	public ActionState getState() {
		return state;
	}

	/**
	 * Указать состояния действия
	 * 
	 * @param states Варианты состояний действия
	 */
	public void setStates(ActionState... states) {
		// At least two states are needed; the first one becomes active immediately.
		Preconditions.checkArgument(states != null && states.length >= 2,
				"Список доступных состояний должен быть не менее 2х. Действие " + toString());
		
		List<ActionState> statesList = Arrays.asList(states);
		// States are unique by getId, not by identity.
		if (statesList.stream().map(ActionState::getId).distinct().count() != statesList.size()) {
			throw new IllegalArgumentException("Повторяющиеся идентификаторы состояний для действия " + toString());
		}
		// Adds to the existing list rather than replacing it, so repeated calls pile up states,
		// and the duplicate check covers only the new batch.
		allowedStates.addAll(statesList);
		setState(allowedStates.get(0));
	}

	/**
	 * Получить список состояний действия
	 * 
	 * @return Список состояний для действий, которые изменяют свое состояние
	 */
	public List<ActionState> getStates() {
		return Collections.unmodifiableList(allowedStates);
	}

	/**
	 * Указать стратегию изменения состояния для действий, которые изменяют свое состояние
	 * 
	 * @param stateChangeStrategy Стратетия переключения состояний
	 */
	public void setStateChangeStrategy(StateChangeStrategy stateChangeStrategy) {
		this.stateChangeStrategy = stateChangeStrategy;
	}

	/**
	 * Связывание с виджетом
	 * 
	 * @param component Виджет
	 */
	public void bind(ActionComponent component) {
		// The component receives the action's current properties before it joins the list, so it
		// starts in sync.
		component.bind(this);
		component.setEnabled(enabled);
		component.setIcon(icon);
		component.setTitle(title);
		component.setVisible(visible);
		component.setHotkey(hotkey);
		component.setHint(hint);
		components.add(component);
	}

	/**
	 * Разрыв связи с виджетом
	 * 
	 * @param component Виджет
	 * @return true, если связи разорвана
	 */
	public boolean unbind(ActionComponent component) {
		component.unbind();
		return components.remove(component);
	}

	/**
	 * Получить список внешних представлений
	 * 
	 * @return список внешних представлений
	 */
	public List<ActionComponent> getComponents() {
		return Collections.unmodifiableList(components);
	}
	
	/**
	 * Разрыв связи с внешними обработчиками
	 */
	public void unbind() {
		// All components are unbound first, then the list is emptied.
		Lists.forEach(components, ActionComponent::unbind);
		components.clear();
	}

	/**
	 * Добавить действие на контейнеры
	 * 
	 * @param containers Смежные виджеты
	 */
	public void addTo(HasWidgets ...containers) {
		// Only ToolBar and Menu containers are handled; others are skipped without error.
		for (HasWidgets container : containers) {
			if (container instanceof ToolBar) {
				addTo(container, TextButton::new);
			} else if (container instanceof Menu) {
				addTo(container, MenuItem::new);
			}
		}
	}

	/**
	 * Сделать действие постоянно недоступным
	 */
	public void setPermanentDisabled() {
		// Must come before the flag is set, or setEnabled would return early and the components
		// would stay enabled.
		setEnabled(false);
		permanentDisabled = true;
	}

	@Override
	public String toString() {
		return "Action [id=" + id + ", title=" + title + ", hotkey=" + hotkey + ", enabled=" + enabled + ", visible=" + visible + "]";
	}

	/**
	 * Соответствие горячей клавиши
	 * 
	 * @param altKey Нажата клавиша alt
	 * @param shiftKey Нажата клавиша shift
	 * @param ctrlKey Нажата клавиша ctrl
	 * @param code Код клавиши. Можно получить вот так: <tt>event.getNativeEvent().getKeyCode()</tt>
	 * @return Совпадение
	 */
	boolean isHotKeyMatches(boolean altKey, boolean shiftKey, boolean ctrlKey, int code) {
		// With no hotkey, the action never matches, even though code defaults to 0.
		if (Strings.isNullOrEmpty(hotkey)) {
			return false;
		}
		return this.altKey == altKey && this.shiftKey == shiftKey && this.ctrlKey == ctrlKey && this.code == code;
	}

	/**
	 * Произвольные данные
	 * 
	 * @param key Ключ
	 * @return Значение
	 */
	public <T> T getData(String key) {
		@SuppressWarnings("unchecked")
		T result = (data != null) ? (T) data.get(key) : null;
		return result;
	}

	/**
	 * Установка произвольных данных
	 * 
	 * @param key Ключ
	 * @param value Значение
	 */
	public void setData(String key, Object value) {
		if (data == null) {
			data = new HashMap<>();
		}
		data.put(key, value);
	}

	/**
	 * Вернуть признак "гасить" событие срабатывания горячей клавиши
	 * 
	 * @return Гасить
	 */
	public boolean isStopHotKeyEventPropagation() {
		return stopHotKeyEventPropagation;
	}

	/**
	 * Установить признак "гасить" событие срабатывания горячей клавиши
	 * 
	 * @param stopHotKeyEventPropagation Гасить
	 */
	public void setStopHotKeyEventPropagation(boolean stopHotKeyEventPropagation) {
		this.stopHotKeyEventPropagation = stopHotKeyEventPropagation;
	}

	/**
	 * Выполнение команды
	 * 
	 * @param component Исходный компонент, которым запущено действие
	 */
	void executeCommand(ActionComponent component) {
		if (command != null) {
			// The state advances before the command runs, so the command sees the new state.
			// Without a command, the state does not change.
			changeState();
			// A null hotkey event marks a launch from a component rather than from a hotkey.
			command.execute(new ActionCommandContext(this, component, null));
		}
	}

	/**
	 * Переключение состояния
	 */
	private void changeState() {
		// With no strategy, the state does not change. getNextState must return an allowed state,
		// or setState throws.
		if (stateChangeStrategy != null) {
			ActionState nextState = stateChangeStrategy.getNextState(state);
			setState(nextState);
		}
	}

	/**
	 * Binds before adding, so the widget already has the action's properties when it is added to
	 * the container.
	 */
	private void addTo(HasWidgets container, Supplier<? extends Widget> supplier) {
		Widget widget = supplier.get();
		bind(ActionAdapters.of(widget));
		container.add(widget);
	}

	private <T> void forEachComponent(BiConsumer<ActionComponent, T> consumer, T arg) {
		Lists.forEach(components, c -> consumer.accept(c, arg));
	}

}
