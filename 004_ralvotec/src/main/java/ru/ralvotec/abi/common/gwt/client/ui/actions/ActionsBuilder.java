/*
 * Builds a list of actions through chained calls: each action(...) call creates an Action, appends
 * it and makes it the current action, and the modifier calls (hotkey, icon, hint, states, bind and
 * the others) change that current action. The create, edit, remove, save and cancel presets fill
 * in a fixed id, title, icon and usually a hotkey, and can wrap the command so a confirmation
 * dialog comes first. build returns the collected list, and buildActionsList moves it into the
 * ActionsList that hotkeysTargets configures. A modifier must follow at least one action call,
 * because lastAction is null until then.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.RolloverActionStateChangeStrategy;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.StateChangeStrategy;
import ru.ralvotec.abi.common.gwt.client.ui.builders.Builder;
import ru.ralvotec.common.shared.util.Lists;

/**
 * ActionsBuilder - класс, предназначенный для построения списков действий
 */
public final class ActionsBuilder implements Builder<List<Action>> {

	/**
	 * Ids used by the presets; ActionsList rejects a second action with an id it already holds, so
	 * one list can take each preset only once.
	 */
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_CREATE = "create";
	public static final String ACTION_REMOVE = "remove";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_CANCEL = "cancel";

	private List<Action> actions = new ArrayList<>();
	/**
	 * Target of every modifier call; each action(...) call replaces it.
	 */
	private Action lastAction;

	/**
	 * Created up front so hotkeysTargets can set keyboard targets before buildActionsList fills
	 * it.
	 */
	ActionsList actionsList = new ActionsList();

	public static ActionsBuilder create() {
		return new ActionsBuilder();
	}

	@Override
	public List<Action> build() {
		// Returns the builder's own list, so actions added to the builder later also appear in the
		// list the caller holds.
		return actions;
	}

	public ActionsList buildActionsList() {
		// A second call adds the same ids again, and ActionsList.addAll then throws on the first
		// duplicate.
		actionsList.addAll(actions);
		return actionsList;
	}

	public ActionsBuilder action(@Nonnull String id, String title, ActionCommand command) {
		lastAction = new Action(id, title, command);
		actions.add(lastAction);
		return this;
	}

	/**
	 * The Runnable is wrapped here; RunnableActionCommand rejects a null Runnable.
	 */
	public ActionsBuilder action(@Nonnull String id, String title, Runnable command) {
		lastAction = new Action(id, title, new RunnableActionCommand(command));
		actions.add(lastAction);
		return this;
	}

	public ActionsBuilder action(@Nonnull String id, ActionCommand command) {
		// The action gets a null title.
		return action(id, null, command);
	}

	public ActionsBuilder action(@Nonnull String id, Runnable command) {
		return action(id, null, new RunnableActionCommand(command));
	}

	public ActionsBuilder hotkey(String hotkey) {
		lastAction.setHotkey(hotkey);
		return this;
	}

	public ActionsBuilder icon(ImageResource icon) {
		lastAction.setIcon(icon);
		return this;
	}

	public ActionsBuilder create(ActionCommand command) {
		return action(ACTION_CREATE, "Добавить", command).hotkey("Ctrl+Insert").icon(CommonResources.$.actionCreate());
	}

	public ActionsBuilder create(Runnable command) {
		return create(new RunnableActionCommand(command));
	}

	public ActionsBuilder edit(ActionCommand command) {
		return action(ACTION_EDIT, "Редактировать", command).hotkey("Ctrl+E").icon(CommonResources.$.actionEdit());
	}

	public ActionsBuilder edit(Runnable command) {
		return edit(new RunnableActionCommand(command));
	}

	public ActionsBuilder remove(ActionCommand command, boolean showConfirmation) {
		ActionCommand cmd = command;
		// The confirmation wrapper holds the original command and runs it only after the user
		// confirms.
		if (showConfirmation)
			cmd = new ConfirmationCommand("Подтверждение удаления", "Вы действительно хотите выполнить удаление", cmd);

		return action(ACTION_REMOVE, "Удалить", cmd).hotkey("Ctrl+Delete").icon(CommonResources.$.actionRemove());
	}

	public ActionsBuilder remove(Runnable command) {
		// The Runnable form asks for confirmation; removeNoConfirm skips it.
		return remove(new RunnableActionCommand(command), true);
	}

	public ActionsBuilder removeNoConfirm(Runnable command) {
		return remove(new RunnableActionCommand(command), false);
	}

	public ActionsBuilder save(ActionCommand command) {
		return action(ACTION_SAVE, "Сохранить", command).hotkey("Ctrl+S").icon(CommonResources.$.actionSave());
	}

	public ActionsBuilder save(Runnable command) {
		return save(new RunnableActionCommand(command));
	}

	public ActionsBuilder cancel(ActionCommand command, boolean showConfirmation) {
		ActionCommand cmd = command;
		if (showConfirmation)
			cmd = new ConfirmationCommand("Подтверждение отмены", "Вы действительно хотите выполнить отмену без сохранения изменений?", cmd);

		// Cancel gets no hotkey and shows the same icon as remove.
		return action(ACTION_CANCEL, "Отменить", cmd).icon(CommonResources.$.actionRemove());
	}

	public ActionsBuilder cancel(Runnable command) {
		// Unlike remove(Runnable), this form does not ask for confirmation; cancelWithConfirm
		// does.
		return cancel(new RunnableActionCommand(command), false);
	}

	public ActionsBuilder cancelWithConfirm(Runnable command) {
		return cancel(new RunnableActionCommand(command), true);
	}

	public ActionsBuilder bind(Widget... widgets) {
		// Each widget is wrapped by ActionAdapters.of, and all wrappers are bound to the current
		// action, so one action can drive several widgets.
		ImmutableList<ActionComponent> adapters = FluentIterable.from(widgets).transform(ActionAdapters::of).toList();
		Lists.forEach(adapters, lastAction::bind);
		return this;
	}

	public ActionsBuilder hotkeysTargets(Widget... keyboardEventsTargets) {
		// Applies to the whole list, not to the current action, and replaces keydown handlers
		// registered by an earlier call.
		actionsList.setKeyboardEventsTargets(keyboardEventsTargets);
		return this;
	}

	public ActionsBuilder hint(String hint) {
		lastAction.setHint(hint);
		return this;
	}

	public ActionsBuilder allowHotKeyEventPropagation() {
		// After this action's hotkey matches, the keydown event keeps propagating and its default
		// behaviour is not prevented.
		lastAction.setStopHotKeyEventPropagation(false);
		return this;
	}

	public ActionsBuilder states(ActionState... states) {
		lastAction.setStates(states);
		return this;
	}

	public ActionsBuilder stateChangeStrategy(StateChangeStrategy stateChangeStrategy) {
		lastAction.setStateChangeStrategy(stateChangeStrategy);
		return this;
	}

	public ActionsBuilder checkedStates() {
		lastAction.setStates(ActionState.UNCHECKED, ActionState.CHECKED);
		// getStates is read after setStates, so the rollover strategy receives the UNCHECKED and
		// CHECKED pair set on the line above.
		lastAction.setStateChangeStrategy(new RolloverActionStateChangeStrategy(lastAction.getStates()));
		return this;
	}

}
