/*
 * Wires the record-set grid's actions. Callers register optional commands for create,
 * create-child, save, delete, reject, copy and paste, attach the view with setView, and then call
 * setup. buildActions turns each registered command into an action through the stimate actions
 * builder and merges the result into the context's action list. buildMenu binds those actions to
 * the context menu in groups separated by separators. setup also installs the read-mode and
 * save-selection commands and chains an updater that re-enables actions from the active record,
 * the modified record and the editable flag, using either updateActions or an updater the caller
 * supplies.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.menu.Menu;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommandContext;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.StimateUI;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.builders.StimateActionsBuilder;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Поддержка для просмотра сетки записей.
 */
public class GridViewActionsSupport extends DefaultActionsSupport {
  /**
   * Switches the record set between edit and read mode from the toggle action's state; the context
   * becomes editable only when the state id equals the literal "UNCHEKED".
   */
  public static class ChangeReadModeCommand implements ActionCommand {
    
    private final RecordSetContext<?> recordSetContext;
    private final GridRecordSetView2 gridView;

    public ChangeReadModeCommand(RecordSetContext<?> recordSetContext, GridRecordSetView2 gridView) {
      this.recordSetContext = recordSetContext;
      this.gridView = gridView;
    }

    @Override
    public void execute(ActionCommandContext ctx) {
      setGridEditable("UNCHEKED".equals(ctx.getAction().getState().getId()));
    }

    private void setGridEditable(boolean editable) {
      // Acts only on a real change, so a repeated state does not refresh the grid or re-run the
      // actions updater.
      if(recordSetContext.isEditable() != editable) {
        recordSetContext.setEditable(editable);
        // The view may be null, in which case only the context flag and the actions are updated.
        if(gridView != null) {
          gridView.updateEditable();
        }
        // Re-evaluates the actions after the flag flips, because create, delete, save and reject
        // depend on editability in updateActions.
        recordSetContext.updateActions();
      }
    }
  }

  /**
   * Turns the grid's save-selection mode on when the action's state id is "CHECKED" and off for
   * any other state.
   */
  public static class SaveSelectionCommand implements ActionCommand {
    private final GridRecordSetView2 gridView;

    public SaveSelectionCommand(GridRecordSetView2 gridView) {
      this.gridView = gridView;
    }

    @Override
    public void execute(ActionCommandContext ctx) {
      gridView.setSaveSelectionModeEnable("CHECKED".equals(ctx.getAction().getState().getId()));
    }
  }

  /**
   * Set once through setView; setup throws NullPointerException if it is still null.
   */
  private GridRecordSetView2 gridView;
  /**
   * These commands are registered by the caller before setup; when a command is null, buildActions
   * does not build the matching action.
   */
  private Runnable createCommand;
  private Runnable createChildCommand;
  private Runnable saveCommand;
  private Runnable deleteCommand;
  private Runnable rejectChangesCommand;
  private ActionCommand copyCommand;
  private ActionCommand pasteCommand;
  /**
   * When set, this updater replaces updateActions inside the chained updater.
   */
  private RecordSetContext.ActionsUpdater customActionsUpdater;
  /**
   * Extra action ids that buildMenu binds after the standard edit actions; if any of them cannot
   * be bound, buildMenu throws.
   */
  private String[] additionalDefaultActionsId;

  public GridViewActionsSupport(RecordSetContext<?> recordSetContext) {
    super(recordSetContext);

    // Guarantees that the context has a menu for buildMenu to fill, creating an AbiMenu when none
    // was supplied.
    Menu menu = recordSetContext.getMenu();
    if(menu == null) {
      menu = new AbiMenu();
      recordSetContext.setMenu(menu);
    }
  }

  public void createCommand(Runnable createCommand)
  {
    this.createCommand = createCommand;
  }

  public void createChildCommand(Runnable createChildCommand)
  {
    this.createChildCommand = createChildCommand;
  }

  public void saveCommand(Runnable saveCommand)
  {
    this.saveCommand = saveCommand;
  }

  public void deleteCommand(Runnable deleteCommand)
  {
    this.deleteCommand = deleteCommand;
  }

  public void rejectChangesCommand(Runnable rejectChangesCommand)
  {
    this.rejectChangesCommand = rejectChangesCommand;
  }

  public void copyCommand(ActionCommand copyCommand)
  {
    // Copy and paste commands are rejected when null, unlike the Runnable setters, which accept
    // null and so leave the action unbuilt.
    Preconditions.checkNotNull(copyCommand);
    this.copyCommand = copyCommand;
  }

  public void pasteCommand(ActionCommand pasteCommand)
  {
    Preconditions.checkNotNull(pasteCommand);
    this.pasteCommand = pasteCommand;
  }

  public void setActionsUpdater(RecordSetContext.ActionsUpdater actionsUpdater)
  {
    this.customActionsUpdater = actionsUpdater;
  }

  public void additionalDefaultActions(String... additionalDefaultActionsId)
  {
    this.additionalDefaultActionsId = additionalDefaultActionsId;
  }

  @Override
  public void setup() {
    // setView must be called before setup, because both installed commands and the keyboard target
    // need the view.
    Preconditions.checkNotNull(gridView);

    setChangeReadModeCommand(new ChangeReadModeCommand(recordSetContext, gridView));
    setSaveSelectionCommand(new SaveSelectionCommand(gridView));

    super.setup();

    // When a create-child action is also offered, the plain create action is relabelled as adding
    // a group, while createChild carries the subgroup hint.
    if(createChildCommand != null)
    {
      recordSetContext.getActions().get("create").setHint("Добавить группу");
    }

    // A context that starts read-only shows the read-mode toggle as checked and disabled.
    if(!recordSetContext.isEditable()) {
      recordSetContext.getActions().get("changeReadMode").setState(ActionState.CHECKED);
      recordSetContext.getActions().get("changeReadMode").setEnabled(false);
    }
    // Installed after super.setup, so the new updater wraps whatever updater the context holds at
    // that point.
    setupActionsUpdater();
    // Routes the actions' keyboard events from the grid widget.
    recordSetContext.getActions().setKeyboardEventsTargets(new Widget[]{gridView.asWidget()});
  }

  public void setView(GridRecordSetView2 gridView) {
    Preconditions.checkState(this.gridView == null, "View already is setted.");
    this.gridView = gridView;
  }

  public GridRecordSetView2 getView() {
    return gridView;
  }

  /**
   * Enables actions by record state. Create needs no pending modification and edit mode, and
   * delete additionally needs an active record. Save and reject need a modification, an active
   * record and edit mode. For example, an editable set with a modified active record enables save
   * and reject and disables create and delete.
   */
  protected void updateActions(ActionsList actions) {
    Record ar = recordSetContext.getActiveRecord();
    boolean notNull = ar != null;
    boolean modified = recordSetContext.getModifiedRecord() != null;
    boolean editable = recordSetContext.isEditable();

    Action actionCreate = actions.get("create");
    if(actionCreate != null) {
      actionCreate.setEnabled(!modified && editable);
    }

    Action actionDelete = actions.get("delete");
    if(actionDelete != null) {
      actionDelete.setEnabled(!modified && notNull && editable);
    }

    Action actionSave = actions.get("save");
    if(actionSave != null) {
      actionSave.setEnabled(modified && notNull && editable);
    }

    Action actionReject = actions.get("rejectChanges");
    if(actionReject != null) {
      actionReject.setEnabled(modified && notNull && editable);
    }


    // Copy needs no pending modification and at least one selected record; it ignores the editable
    // flag.
    boolean copyRecordsEnabled = !modified && !Lists.isNullOrEmpty(recordSetContext.getSelectedRecords()) ;
    // Paste follows the create action just evaluated above, so it is disabled whenever create is
    // disabled or absent; this line must stay after the create step.
    boolean pasteRecordsEnabled = actionCreate != null && actionCreate.isEnabled();

    Action actionCopy = actions.get("copyToClipboard");
    if(actionCopy != null) {
      actionCopy.setEnabled(copyRecordsEnabled);
    }
    Action actionPaste = actions.get("pasteFromClipboard");
    if(actionPaste != null) {
      actionPaste.setEnabled(pasteRecordsEnabled);
    }
  }

  @Override
  protected void buildActions() {
    // Base actions are built first. The actions built here are appended to the context's list if
    // one exists; otherwise they become the list.
    super.buildActions();
    StimateActionsBuilder<?> stimateActionsBuilder = StimateUI.stimateActions();

    if(saveCommand != null)
      stimateActionsBuilder.save(saveCommand);
    if(deleteCommand != null)
      stimateActionsBuilder.delete(deleteCommand);
    if(createCommand != null)
    {
      stimateActionsBuilder.create(createCommand);
      // Paste is added only when create is, which matches updateActions, where paste enablement
      // follows create.
      if(pasteCommand != null)
        stimateActionsBuilder.pasteFromClipboard(pasteCommand);
    }
    if(createChildCommand != null)
    {
      // Registered under the id "createChild", the id buildMenu binds, and reuses the create icon.
      stimateActionsBuilder
          .action("createChild", createChildCommand)
          .hint("Добавить подгруппу")
          .icon(CommonResources.$.actionCreate());
    }
    if(rejectChangesCommand != null)
      stimateActionsBuilder.rejectChanges(rejectChangesCommand);
    if(copyCommand != null)
      stimateActionsBuilder.copyToClipboard(copyCommand);

    ActionsList actions = stimateActionsBuilder.build();

    if(recordSetContext.getActions() != null) {
      recordSetContext.getActions().addAll(actions.getActions());
    } else {
      recordSetContext.setActions(actions);
    }
  }

  @Override
  protected void buildMenu() {
    // Lays out the menu in this order: the clipboard pair (only when a create action exists), then
    // create, createChild, delete, save, rejectChanges and any additional ids, and finally the
    // read-mode and save-selection toggles, with a separator before each group.
    ActionsList actions = recordSetContext.getActions();
    Menu menu = recordSetContext.getMenu();

    Action actionCreate = actions.get("create");
    if(actionCreate != null)
    {
      addMenuSeparator(menu);
      bindActionToMenu(actions, menu, "copyToClipboard");
      bindActionToMenu(actions, menu, "pasteFromClipboard");
    }

    addMenuSeparator(menu);

    // The bind results for these standard ids are not checked, unlike the additional ids below.
    bindActionToMenu(actions, menu, "create");
    bindActionToMenu(actions, menu, "createChild");
    bindActionToMenu(actions, menu, "delete");
    bindActionToMenu(actions, menu, "save");
    bindActionToMenu(actions, menu, "rejectChanges");

    if(additionalDefaultActionsId != null)
    {
      for(String actionId : additionalDefaultActionsId)
      {
        boolean bindResult = bindActionToMenu(actions, menu, actionId);
        // An additional id that cannot be bound aborts menu building with IllegalStateException
        // naming the id.
        if(!bindResult)
        {
          throw new IllegalStateException("Действие " + actionId + " не найдено");
        }
      }
    }

    addMenuSeparator(menu);

    bindActionToMenu(actions, menu, "changeReadMode");
    bindActionToMenu(actions, menu, "saveSelection");

  }

  private void setupActionsUpdater()
  {
    // Wraps the existing updater so that it still runs first, then applies either the custom
    // updater or updateActions, never both.
    recordSetContext.setActionsUpdater(new RecordSetContext.DelegatingActionsUpdater(recordSetContext.getActionsUpdater()) {

      @Override
      public void update(ActionsList actions) {
        super.update(actions);

        if(customActionsUpdater != null)
          customActionsUpdater.update(actions);
        else
          updateActions(actions);
      }
    });
    // Runs the new chain once so that the enabled states match the context right after setup.
    recordSetContext.updateActions();
  }
}
