/*
 * Adds a pending-changes button to a record set view whose context does not auto-commit, with a
 * drop-down offering commit and cancel. The constructor builds three actions, merges them into the
 * context's ActionsList, and wraps the context's actions updater. On each update, the wrapper sets
 * the button's state, enables or disables all three actions, toggles a pulsing CSS class, and
 * reports the pending flag to StimateDocumentsLocalChangesManager. addToToolBar must run after
 * construction, since it looks the actions up in the context. In auto-commit mode nothing is added
 * to the toolbar and the actions are permanently disabled.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HasWidgets;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionComponent;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentsLocalChangesManager;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.toolbar.AbiSeparatorToolItemAppearance;
import ru.ralvotec.common.shared.util.Lists;

public class CommitChangesActionsSupport {
    public interface CommitChangesActionsSupportStyle extends CssResource {
        String pulse();
    }

    /**
     * The static _injected array is initialised along with the interface, and that calls
     * ensureInjected so the pulse class exists in the page before any button receives it.
     */
    public interface CommitChangesActionsSupportResources extends ClientBundle {
        CommitChangesActionsSupportResources INSTANCE = GWT.create(CommitChangesActionsSupportResources.class);

        @Source("CommitChangesActionsSupport.css")
        CommitChangesActionsSupportStyle css();

        CommitChangesActionsSupportStyle css = INSTANCE.css();

        public static boolean[] _injected = {INSTANCE.css().ensureInjected()};
    }

    /**
     * These ids are the keys used to fetch the actions back from the context's shared ActionsList.
     */
    public static final String ACTION_COMMIT_CHANGES = "commitPendings";
    public static final String ACTION_CANCEL_CHANGES = "cancelPendings";
    public static final String ACTION_CHANGES = "ACTION_CHANGES";

    /**
     * Two states for the changes button: the pending state carries an animated save icon, and the
     * idle state carries the static one.
     */
    public static final ActionState STATE_HAS_PENDINGS = new ActionState("STATE_HAS_CHANGES", "", "Сохранить изменения", DefaultResources.INSTANCE.databaseSaveAnimated());
    public static final ActionState STATE_HAS_NO_PENDINGS = new ActionState("STATE_HAS_NO_CHANGES", "", "", DefaultResources.INSTANCE.databaseSave());

    private final RecordSetControl recordSetControl;
    private final RecordSetContext<?> recordSetContext;


    /**
     * The context is read once and kept, and the actions are built here so that they already exist
     * when addToToolBar runs.
     */
    public CommitChangesActionsSupport(RecordSetControl recordSetControl) {
        this.recordSetControl = recordSetControl;
        this.recordSetContext = recordSetControl.getContext();

        buildActions();
    }

    public void addToToolBar(ToolBar toolBar) {
        ActionsList actions = recordSetContext.getActions();
        if (recordSetContext.isAutoCommit() == false) {
            toolBar.add(new SeparatorToolItem(new AbiSeparatorToolItemAppearance()));
            Action actionWithPendings = actions.get(ACTION_CHANGES);
            actionWithPendings.addTo(toolBar);
            Menu btnMenu = new Menu();
            actions.get(ACTION_COMMIT_CHANGES).addTo(btnMenu);
            actions.get(ACTION_CANCEL_CHANGES).addTo(btnMenu);
            // Relies on addTo having created a component whose first entry is a TextButton; the
            // menu and the pulse class are attached to that button.
            ActionComponent actionComponent = actionWithPendings.getComponents().get(0);
            TextButton btn = (TextButton) actionComponent.as();
            btn.setMenu(btnMenu);
            // The pulse is applied right away, and the updater removes it once an update finds
            // nothing pending.
            btn.getElement().addClassName(CommitChangesActionsSupportResources.css.pulse());
        } else {
            actions.get(ACTION_CHANGES).setPermanentDisabled();
            actions.get(ACTION_COMMIT_CHANGES).setPermanentDisabled();
            actions.get(ACTION_CANCEL_CHANGES).setPermanentDisabled();
        }
    }

    protected void buildActions() {
        ActionsList actions = UI.actions()
                .action(ACTION_CHANGES, (Runnable) () -> {
                })
                .states(STATE_HAS_NO_PENDINGS, STATE_HAS_PENDINGS)
                .action(ACTION_COMMIT_CHANGES, "Сохранить изменения", () -> recordSetControl.commitPendings())
                .action(ACTION_CANCEL_CHANGES, "Отменить изменения", () -> recordSetControl.cancelPendings())
                .buildActionsList();

        // The first support to run supplies the context's list; later ones copy their actions into
        // the existing list.
        if (recordSetContext.getActions() == null) {
            recordSetContext.setActions(actions);
        } else {
            recordSetContext.getActions().addAll(actions.getActions());
        }

        if (recordSetContext.isAutoCommit()) {
            actions.get(ACTION_CHANGES).setPermanentDisabled();
            actions.get(ACTION_COMMIT_CHANGES).setPermanentDisabled();
            actions.get(ACTION_CANCEL_CHANGES).setPermanentDisabled();

        }

        // The previous updater is wrapped rather than replaced, and super.update runs it first, so
        // earlier behaviour is kept and this logic runs after it.
        recordSetContext.setActionsUpdater(new RecordSetContext.DelegatingActionsUpdater(recordSetContext.getActionsUpdater()) {
            @Override
            public void update(ActionsList actions) {
                super.update(actions);

                if (recordSetContext.isAutoCommit() == false) {
                    // The pending flag is read once, so the button state, the enabled flags and
                    // the manager all see the same value within one update.
                    boolean updatesPending = recordSetControl.isUpdatesPending();
                    Action action = recordSetContext.getActions().get(ACTION_CHANGES);
                    action.setState(updatesPending ? STATE_HAS_PENDINGS : STATE_HAS_NO_PENDINGS);
                    action.setEnabled(updatesPending);
                    // The component list can be null or empty before addToToolBar has placed the
                    // button, so the CSS toggle is skipped in that case.
                    if (!Lists.isNullOrEmpty(action.getComponents())) {
                        ActionComponent actionComponent = action.getComponents().get(0);
                        if (actionComponent != null) {
                            TextButton btn = (TextButton) actionComponent.as();
                            if (updatesPending) {
                                btn.getElement().addClassName(CommitChangesActionsSupportResources.css.pulse());
                            } else {
                                btn.getElement().removeClassName(CommitChangesActionsSupportResources.css.pulse());
                            }
                        }
                    }
                    recordSetContext.getActions().get(ACTION_CANCEL_CHANGES).setEnabled(updatesPending);
                    recordSetContext.getActions().get(ACTION_COMMIT_CHANGES).setEnabled(updatesPending);
                    // The global pending flag is set on every update, but this control is
                    // registered with the manager only while updates are pending.
                    StimateDocumentsLocalChangesManager.setHasPending(updatesPending);
                    if (updatesPending) {
                        StimateDocumentsLocalChangesManager.registerDocument(recordSetControl);
                    }
                }
            }
        });
    }
}
