/*
 * Holds actions under unique ids, renders them as buttons or menu items in GXT containers, and
 * runs them from keydown events on chosen target widgets. The ordered list and the id map are
 * updated together by add, addAll and remove. The keydown handlers are grouped in one registration
 * so they can be removed together. disable spares the ids given to setPermanentEnabled, and enable
 * turns on every action.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.common.base.Preconditions;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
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
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ru.ralvotec.common.shared.util.Lists;

@SuppressWarnings("WeakerAccess")
public class ActionsList {

	/**
	 * Order here is both the rendering order and the order in which hotkeys are matched.
	 */
	private final List<Action> actions = new ArrayList<>();
	private final Map<String, Action> actionsById = new HashMap<>();
	private final List<Widget> keyboardEventsTargets = new ArrayList<>();
	/**
	 * DOM elements of the target widgets; a keydown is handled only when its current target is one
	 * of them.
	 */
	private final List<Element> keyboardEventsElements = new ArrayList<>();
	private final GroupingHandlerRegistration keyboardHandlerRegistration = new GroupingHandlerRegistration();
	private final Handlers handlers = new Handlers();
	private List<String> permanentEnabledActionIds;

	public void setKeyboardEventsTargets(Widget... keyboardEventsTargets) {
		// Drops handlers from an earlier call; the target and element lists are only appended to
		// here and are emptied by clear.
		keyboardHandlerRegistration.removeHandler();
		for (Widget widget : keyboardEventsTargets) {
			// One shared Handlers instance serves every target widget.
			keyboardHandlerRegistration.add(widget.addDomHandler(handlers, KeyDownEvent.getType()));
			this.keyboardEventsTargets.add(widget);
			keyboardEventsElements.add(widget.getElement());
		}
	}

	public void add(Action... actions) {
		addAll(Arrays.asList(actions));
	}

	public void remove(@Nonnull Action action) {
		Preconditions.checkNotNull(action);
		if (!actions.contains(action))
			throw new IllegalArgumentException("Action [" + action.getId() + "] Не найден");

		// Unbinding first detaches the action from its widgets before it leaves the list.
		action.unbind();
		actions.remove(action);
		actionsById.remove(action.getId());
	}

	/**
	 * Удаляет дейсвтвие из списка
	 *
	 * @param actionId Идентификатор действия
	 */
	public void remove(@Nonnull String actionId) {
		Preconditions.checkNotNull(actionId);
		if (!actionsById.containsKey(actionId))
			throw new IllegalArgumentException("Action [" + actionId + "] Не найден");

		// The lookup cannot return null because containsKey was checked above.
		remove(actionsById.get(actionId));
	}


	/**
	 * Ids are checked one by one; a duplicate part way through removes the earlier ids of the batch
	 * from the map, and nothing is added to the list.
	 */
	public void addAll(List<Action> actions) {
		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);
			// A duplicate inside the batch also triggers rollback: with ids a, b, a, the first two
			// are put, the third a is found, then a and b are removed from the map and the call
			// throws.
			if (actionsById.containsKey(action.getId())) {
				for (Action added : actions.subList(0, i))
					actionsById.remove(added.getId());
				throw new IllegalArgumentException("Action с идентификатором [" + action.getId() + "] уже зарегистрирован");
			}

			actionsById.put(action.getId(), action);
		}
		// The list is appended only after every id has passed, so a failed call leaves the list
		// unchanged.
		this.actions.addAll(actions);
	}

	public void clear() {
		keyboardHandlerRegistration.removeHandler();
		keyboardEventsElements.clear();
		keyboardEventsTargets.clear();
		// Each action is unbound before the list is cleared, so its widget handlers are removed.
		Lists.forEach(actions, Action::unbind);
		actions.clear();
		actionsById.clear();
	}

	public Action get(String id) {
		// Returns null for an unknown id.
		return actionsById.get(id);
	}

	public void addTo(HasWidgets... containers) {
		for (HasWidgets container : containers) {
			// A ToolBar gets a new TextButton and a Menu gets a new MenuItem for each action; any
			// other container is skipped without error.
			if (container instanceof ToolBar) {
				addTo(container, TextButton::new);
			} else if (container instanceof Menu) {
				addTo(container, MenuItem::new);
			}
		}
	}

	public void disable() {
		List<Action> actionsForDisabling = actions;

		// Если заданы действия исключения, то игнорируем их
		if (!Lists.isNullOrEmpty(permanentEnabledActionIds)) {
			// The filter builds a new list and leaves actions unchanged; for example, actions save
			// and cancel with cancel kept enabled disables only save.
			actionsForDisabling = actionsForDisabling.stream().filter((a) -> !permanentEnabledActionIds.contains(a.getId())).collect(Collectors.toList());
		}

		Lists.forEach(actionsForDisabling, Action::setEnabled, false);
	}

	public void enable() {
		// Turns on every action, including those disabled while others stayed enabled.
		Lists.forEach(actions, Action::setEnabled, true);
	}

	public void setPermanentEnabled(String... actionIds) {
		// Replaces any earlier set; with no ids, disable turns off every action.
		permanentEnabledActionIds = Arrays.asList(actionIds);
	}

	public List<Action> getActions() {
		// Read-only view that shows later changes to the list.
		return Collections.unmodifiableList(actions);
	}

	private void addTo(HasWidgets container, Supplier<? extends Widget> supplier) {
		for (Action action : actions) {
			Widget widget = supplier.get();
			// Each widget is bound to its action before it is added to the container.
			action.bind(ActionAdapters.of(widget));
			container.add(widget);
		}
	}

	/**
	 * Класс обработчиков событий
	 */
	private final class Handlers implements KeyDownHandler {
		@Override
		public void onKeyDown(KeyDownEvent event) {
			NativeEvent e = event.getNativeEvent();
			int code = e.getKeyCode();

			// The current target is the element whose handler is running, so events bubbling
			// through other registered widgets are filtered by it.
			Element cast = e.getCurrentEventTarget().cast();
			if (keyboardEventsTargets != null && !keyboardEventsElements.contains(cast))
				return;

			// Every action with a matching hotkey is handled, not only the first one.
			for (Action action : actions) {
				if (action.isHotKeyMatches(e.getAltKey(), e.getShiftKey(), e.getCtrlKey(), code)) {
					// Propagation is stopped even when the matching action is disabled or hidden.
					if (action.isStopHotKeyEventPropagation()) {
						event.stopPropagation();
						event.preventDefault();
					}

					// A command run by a hotkey gets a context with a null component and the key
					// event.
					if (action.isEnabled() && action.isVisible())
						action.getCommand().execute(new ActionCommandContext(action, null, (KeyCodeEvent) event));
				}
			}
		}
	}

}
