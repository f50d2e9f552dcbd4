/*
 * Registers a subclass's actions with the record set context and binds them to menu items. setup
 * needs a view set first through setView, which accepts only one view. It then builds the actions,
 * merges them into the context's list, binds menu items, and wraps the context's actions updater
 * so updateActions runs after the previous updater on each update. Menu items bound before setup
 * wait in a map until addToMenu; after setup they bind at once.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionAdapters;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.common.shared.util.Lists;

public abstract class BaseActionsSupport {
    public BaseActionsSupport(RecordSetContext<?> recordSetContext) {
        this.recordSetContext = recordSetContext;
    }

    public void setView(GridRecordSetView2 view) {
        Preconditions.checkState(this.gridView == null, "View already is setted.");
        this.gridView = view;
    }

    public GridRecordSetView2 getView() {
        return gridView;
    }

    /**
     * Before setup the pair is queued, and a later item for the same id replaces the earlier one;
     * after setup an unknown id throws.
     */
    public void bindActionToMenuItem(String actionId, MenuItem menuItem) {
        if (initialized) {
            bindActionToMenuInternal(actionId, menuItem);
        } else {
            if (menuItems == null) {
                menuItems = new HashMap<>();
            }
            menuItems.put(actionId, menuItem);
        }
    }

    public void setup() {
        Preconditions.checkNotNull(gridView);
        ActionsList actions = buildActionList();
        // If the context already has a list, these actions are appended to it, so several supports
        // can share one context.
        if (recordSetContext.getActions() == null)
            recordSetContext.setActions(actions);
        else
            recordSetContext.getActions().addAll(actions.getActions());
        addToMenu();
        // Each installed support wraps the previous updater, so the updaters form a chain, and
        // super.update runs before this support's hook.
        recordSetContext.setActionsUpdater(new RecordSetContext.DelegatingActionsUpdater(recordSetContext.getActionsUpdater()) {
            @Override
            public void update(ActionsList actions) {
                super.update(actions);
                updateActions(actions);
            }
        });
        // From here on bindActionToMenuItem binds immediately instead of queueing.
        initialized = true;
    }

    /**
     * Hook run on every actions update, after the wrapped updater; the default does nothing.
     */
    protected void updateActions(ActionsList actions) {

    }

    protected abstract ActionsList buildActionList();

    protected void addToMenu() {
        if (!Lists.isNullOrEmpty(menuItems)) {
            menuItems.forEach((s, menuItem) -> bindActionToMenuInternal(s, menuItem));
        }
    }

    /**
     * Adds a separator only when the menu is non-empty and its last widget is not already a
     * separator, so there is no leading or doubled separator.
     */
    protected void addMenuSeparator(Menu menu) {
        if (menu.getWidgetCount() > 0) {
            Widget last = menu.getWidget(menu.getWidgetCount() - 1);
            if (!(last instanceof SeparatorMenuItem))
                menu.add(new SeparatorMenuItem());
        }
    }

    /**
     * Creates and appends a new menu item for the action; with an unknown id it adds nothing and
     * returns false.
     */
    protected boolean bindActionToMenu(ActionsList actions, Menu menu, String actionId) {
        Action action = actions.get(actionId);
        if (action != null) {
            MenuItem menuItem = new MenuItem();
            action.bind(ActionAdapters.of(menuItem));
            menu.add(menuItem);
            return true;
        } else
            return false;
    }

    /**
     * Looks the id up in the context's full list, which may include actions from other supports.
     */
    private void bindActionToMenuInternal(String actionId, MenuItem menuItem) {
        final Action action = recordSetContext.getActions().get(actionId);
        if (action != null) {
            action.bind(ActionAdapters.of(menuItem));
        } else {
            throw new IllegalStateException("Действие " + actionId + " не найдено");
        }
    }

    protected final RecordSetContext<?> recordSetContext;
    protected GridRecordSetView2 gridView;

    private boolean initialized;
    private Map<String, MenuItem> menuItems;
}
