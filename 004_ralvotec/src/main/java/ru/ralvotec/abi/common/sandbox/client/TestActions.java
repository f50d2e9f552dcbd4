/*
 * Builds four actions once and places them in a toolbar, in a menu-bar menu and in a context menu
 * on the whole view, with hotkeys tied to two text fields. Two rows of buttons change Action1 and
 * Action2 while the view runs. Each button looks its action up by id in the list and flips its
 * enabled flag, visibility, title, icon or hotkey. The action commands only show alerts, except
 * the custom-states action, which first moves itself to its next state.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.user.client.Window;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuBar;
import com.sencha.gxt.widget.core.client.menu.MenuBarItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommandContext;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestActions extends CompositeLayout
{
    /**
     * These widget fields are assigned inside the layout builder expression, so they are already
     * set when the menu bar is filled and the actions are built below.
     */
    private ToolBar toolbar;
    private MenuBar menubar;
    private TextField keyboardEventsTarget1;
    private TextField keyboardEventsTarget2;

    /**
     * Every button handler looks actions up here by id, "a1" or "a2".
     */
    private ActionsList actions;

    public TestActions()
    {
        initWidget(UI.containers().vertical()
            .add(toolbar = new ToolBar())
            .add(menubar = new MenuBar())
            .add(UI.form()
                .field("Hotkeys Target1", (Field) (keyboardEventsTarget1 = new TextField()))
                .field("Hotkeys Target2", (Field) (keyboardEventsTarget2 = new TextField()))
                .build(), 400.0, -1.0)
            .add(UI.containers().vertical()
                .add(UI.containers().horizontal()
                    .add(new TextButton("Enable/Disable Action1", this::enableDisableAction1))
                    .add(new TextButton("Show/Hide Action1", this::showHideAction1))
                    .add(new TextButton("Change title Action1", this::chaneTitleAction1))
                    .add(new TextButton("Change icon Action1", this::chaneIconAction1))
                    .add(new TextButton("Change hotkey Action1", this::chaneHotKeyAction1))
                    .build(), 1.0, 30.0)
                .add(UI.containers().horizontal()
                    .add(new TextButton("Enable/Disable Action2", this::enableDisableAction2))
                    .add(new TextButton("Show/Hide Action2", this::showHideAction2))
                    .add(new TextButton("Change title Action2", this::chaneTitleAction2))
                    .add(new TextButton("Change icon Action2", this::chaneIconAction2))
                    .add(new TextButton("Change hotkey Action2", this::chaneHotKeyAction2))
                    .build(), 1.0, 30.0)
                .build())
            .build());

        MenuBarItem menuBarItem = new MenuBarItem("Actions");
        Menu menu = new Menu();
        menuBarItem.setMenu(menu);
        menubar.add(menuBarItem);
        // The context menu is set on the root widget built above, and the cast requires that
        // widget to be a GXT Component.
        Menu contextMenu = new Menu();
        ((Component) getWidget()).setContextMenu(contextMenu);

        // a2 is given no title here, unlike a1. a3 uses checked states, and a4 cycles through
        // three custom states by way of getNextState.
        actions = ActionsBuilder
            .create()
            .hotkeysTargets(keyboardEventsTarget1, keyboardEventsTarget2)
            .action("a1", "Action1", (Runnable) this::action1)
            .icon(CommonResources.$.actionSave())
            .hotkey("Ctrl+S")
            .hint("Сохранить запись")
            .action("a2", (Runnable) this::action2)
            .icon(CommonResources.$.actionCreate())
            .hotkey("Ctrl+Del")
            .hint("Удалить запись")
            .action("a3", "Checked states action", (ActionCommand) this::action3)
            .checkedStates()
            .action("a4", "Custom states action", (ActionCommand) this::action4)
            .states(
                new ActionState("state1", "Custom states action - state1", null, null),
                new ActionState("state2", "Custom states action - state2", null, null),
                new ActionState("state3", "Custom states action - state3", null, null)
                )
            .buildActionsList();

        actions.addTo(toolbar, menuBarItem.getMenu(), contextMenu);

    }

    /**
     * Each click inverts the current flag, so two clicks restore the original setting.
     */
    private void enableDisableAction1(SelectEvent e)
    {
        Action action = actions.get("a1");
        action.setEnabled(!action.isEnabled());
    }

    private void showHideAction1(SelectEvent e)
    {
        Action action = actions.get("a1");
        action.setVisible(!action.isVisible());
    }

    /**
     * Each click appends one "+", so "Action1" becomes "Action1+", then "Action1++".
     */
    private void chaneTitleAction1(SelectEvent e)
    {
        Action action = actions.get("a1");
        action.setTitle(action.getTitle() + "+");
    }

    /**
     * Switches between the save and remove icons; any icon other than save, including none, is
     * replaced by save.
     */
    private void chaneIconAction1(SelectEvent e)
    {
        Action action = actions.get("a1");
        if (action.getIcon() == CommonResources.$.actionSave())
        {
            action.setIcon(CommonResources.$.actionRemove());
        }
        else
        {
            action.setIcon(CommonResources.$.actionSave());
        }
    }

    /**
     * From "Ctrl+S" the hotkey moves to "Ctrl+Alt+Ins"; any other hotkey, null included, goes back
     * to "Ctrl+S". Calling equals on the literal keeps a null hotkey from throwing.
     */
    private void chaneHotKeyAction1(SelectEvent e)
    {
        Action action = actions.get("a1");
        if ("Ctrl+S".equals(action.getHotkey()))
        {
            action.setHotkey("Ctrl+Alt+Ins");
        }
        else
        {
            action.setHotkey("Ctrl+S");
        }
    }

    private void enableDisableAction2(SelectEvent e)
    {
        Action action = actions.get("a2");
        action.setEnabled(!action.isEnabled());
    }

    private void showHideAction2(SelectEvent e)
    {
        Action action = actions.get("a2");
        action.setVisible(!action.isVisible());
    }

    /**
     * Switches between no title and "Action2"; any non-null title, whatever its text, is cleared.
     */
    private void chaneTitleAction2(SelectEvent e)
    {
        Action action = actions.get("a2");
        if (action.getTitle() == null)
        {
            action.setTitle("Action2");
        }
        else
        {
            action.setTitle(null);
        }
    }

    /**
     * Works the same way as Action1's icon toggle, but with the create and remove icons.
     */
    private void chaneIconAction2(SelectEvent e)
    {
        Action action = actions.get("a2");
        if (action.getIcon() == CommonResources.$.actionCreate())
        {
            action.setIcon(CommonResources.$.actionRemove());
        }
        else
        {
            action.setIcon(CommonResources.$.actionCreate());
        }
    }

    /**
     * From "Ctrl+Del" the hotkey moves to "Ctrl+Alt+D"; any other value, null included, returns to
     * "Ctrl+Del".
     */
    private void chaneHotKeyAction2(SelectEvent e)
    {
        Action action = actions.get("a2");
        if ("Ctrl+Del".equals(action.getHotkey()))
        {
            action.setHotkey("Ctrl+Alt+D");
        }
        else
        {
            action.setHotkey("Ctrl+Del");
        }
    }

    private void action1()
    {
        Window.alert("Action1");
    }

    private void action2()
    {
        Window.alert("Action2");
    }

    /**
     * Reports the id of the state the action holds at the moment the command runs.
     */
    private void action3(ActionCommandContext ctx)
    {
        Window.alert("Checked action: new state = " + ctx.getAction().getState().getId());
    }

    /**
     * The state is advanced before the alert, so the message shows the new state's id.
     */
    private void action4(ActionCommandContext ctx)
    {
        Action action = ctx.getAction();
        action.setState(getNextState(action));
        Window.alert("Custom states action: new state = " + action.getState().getId());
    }

    /**
     * Returns the state after the current one, wrapping at the end. With state1 to state3, state1
     * gives state2, and state3 (index 2, size 3) gives state1. A current state that is not in the
     * list (index -1) also gives state1. The list must hold at least one state.
     */
    private ActionState getNextState(Action action)
    {
        List<ActionState> states = action.getStates();
        int index = states.indexOf(action.getState());
        return index < 0 || states.size() == index + 1 ? states.get(0) : states.get(index + 1);
    }

}
