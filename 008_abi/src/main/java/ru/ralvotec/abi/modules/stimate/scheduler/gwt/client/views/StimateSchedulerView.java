/*
 * Builds the scheduled-task screen: a toolbar of actions over an editable grid of tasks, with a
 * help panel on the right. The grid loads its rows through the scheduler REST client and saves
 * through it too. The row last selected is kept in `selected`, which decides which actions are
 * enabled and which task id start, stop and remove use. While the view is active, a repeating
 * command runs every 5 seconds. It fetches the ids of running tasks, sets each row's active flag
 * and redraws the status column. Start and stop calls run that same refresh at once on success.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.gwt.client.views;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.Set;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.data.model.Identified;
import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.ProgramEditor;
import ru.ralvotec.abi.modules.stimate.scheduler.dto.TaskDTO;
import ru.ralvotec.abi.modules.stimate.scheduler.gwt.client.rest.StimateSchedulerRest;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

@SiteItem(value = "settings", title = "Планировщик задач", permissions = "stimate.scheduler:r")
public class StimateSchedulerView extends CompositeLayout
    implements IsComponent.IsAttachAware, IsComponent.IsActivationAware {
  private static final StimateSchedulerRest rest = StimateSchedulerRest.$;
  private static final String ACTION_START = "start";
  private static final String ACTION_STOP = "stop";
  private static final String ACTION_START_ALL = "startAll";
  private static final String ACTION_STOP_ALL = "stopAll";
  private CompositeGrid<TaskDTO> grid;
  private ActionsList actions;
  /**
   * Row last reported by the grid's selection; while it is null, start, stop and remove stay
   * disabled.
   */
  private TaskDTO selected;
  private HTML helpWidget;

  public StimateSchedulerView() {
    actions = UI.actions().create(this::create)
        .remove(this::remove)
        .action(ACTION_STOP_ALL, "Остановить Все", this::stopAll)
        .action(ACTION_START_ALL, "Запустить Все", this::startAll)
        .action(ACTION_STOP, "Остановить", this::stop)
        .action(ACTION_START, "Запустить", this::start)
        .buildActionsList();

    initWidget(UI.containers().dock()
        .center("Задачи", UI.containers().vertical()
            .add(UI.toolbar().actions(actions))
            .add(grid = UI.grid(TaskDTO.class).key(Identified::getId)
              .textColumn("Наименование", TaskDTO::getDescription, TaskDTO::setDescription)
              .column("Программа", TaskDTO::getProgram, TaskDTO::setProgram,
                300,
                UI.comboBox(NamedModel.class).key(Identified::getId).label(NamedModel::getName)
                    .rest(rest::getStimatePrograms)
                    .onSelect(this::selectProggam)
                    .build()
              )
              .label(NamedModel::getName)
              .textColumn("Расписание", TaskDTO::getSettings, TaskDTO::setSettings, 200)
              .column("Пользователь", TaskDTO::getStimateUser, TaskDTO::setStimateUser,
                  140,
                  UI.comboBox(NamedModel.class).key(Identified::getId).label(NamedModel::getName)
                      .rest(rest::getStimateUsers)
                      .build()
              ).label(NamedModel::getName)
              .checkColumn("Запускать при старте", TaskDTO::isEnabled, TaskDTO::setEnabled, 200)
              .identityColumn("Статус", 140).renderer(new StatusRenderer())
              .rest(rest, StimateSchedulerRest::getTasks).onSave(StimateSchedulerRest::save)
              .onSelected(this::onSelected).build(), 1, 1).build()
        ).right("Справка", (helpWidget=createHelpWidget()), 450).build());

    // Keyboard events from the grid are routed to this action list.
    actions.setKeyboardEventsTargets(new Widget[]{grid});
    // Nothing is selected yet, so this first call leaves start, stop and remove disabled.
    updateActions();
  }

  @Override
  public void onAttached(SiteHost siteHost) {
    this.helpWidget.getElement().getStyle().setOverflow(Style.Overflow.AUTO);
    // The help text is fetched on every attach and set as the panel's HTML.
    rest.getHelp().success(helpWidget::setHTML);
  }

  @Override
  public void onDetached(SiteHost siteHost) { }

  /**
   * Read by the polling command; clearing it makes the next run return false, and the scheduler
   * then drops the repeat.
   */
  private boolean active;
  @Override
  public void onActivated(SiteHost siteHost) {
    active = true;
    updateStatuses();
    // Polls once at once, then every 5000 ms, for as long as updateStatuses returns true.
    Scheduler.get().scheduleFixedDelay(this::updateStatuses, 5000);
  }

  @Override
  public void onDeactivated(SiteHost siteHost) {
    active = false;
  }

  /**
   * The return value tells the fixed-delay scheduler whether to repeat. During a cell edit no
   * request is sent, but true keeps the poll alive. The start and stop callbacks also call this
   * method and ignore the result.
   */
  private boolean updateStatuses() {
    if (!active) return false;
    if (grid.getEditing().isEditing()) return true;
    rest.getActiveTasks().quiet().success(this::statusesLoaded);
    return active;
  }

  private void statusesLoaded(Set<Integer> statuses) {
    // Each row gets active = true only if its id is in the returned set. For example, with {3, 7},
    // row 3 becomes running and row 5 becomes not running.
    Lists.forEach(grid.getStore().getAll(), t -> t.setActive(statuses.contains(t.getId())));
    // An edit may have begun while the request was in flight; the flags are still stored, but the
    // redraw is skipped so the open editor is not disturbed.
    if (grid.getEditing().isEditing()) return;
    // The false argument redraws the rows without the column headers.
    grid.getGrid().getView().refresh(false);
    // The selected row's state may have changed, so start and stop are enabled again from it.
    updateActions();
  }

  private void onSelected(TaskDTO r) {
    selected = r;
    updateActions();
  }

  private void updateActions() {
    // A null active state, not yet checked, counts as not running here: start is enabled and stop
    // is disabled.
    actions.get(ACTION_START).setEnabled(
        selected != null && !SafeUtils.safeGet(selected.isActive(), false)
    );
    actions.get(ACTION_STOP).setEnabled(
        selected != null && SafeUtils.safeGet(selected.isActive(), false)
    );

    actions.get("remove").setEnabled(selected != null);
  }

  private HTML createHelpWidget() {
    HTML w = new HTML("");
    w.addStyleName(AbiCommonResources.CSS.fontSmall());
    return w;
  }

  /**
   * Maps the nullable active flag to three labels: null means still being checked, true means
   * running, false means not running.
   */
  private static class StatusRenderer extends AbstractSafeHtmlRenderer<TaskDTO> {
    @Override
    public SafeHtml render(TaskDTO task) {
      if (task.isActive() == null) {
        return SafeHtmlUtils.fromTrustedString("проверяется...");
      }

      if (task.isActive()) {
        return SafeHtmlUtils.fromTrustedString("работает");
      }
      return SafeHtmlUtils.fromTrustedString("не работает");
    }
  }

  private void start() {
    // Runs only while a row is selected, since the action is disabled otherwise; on success the
    // status poll runs at once.
    rest.start(selected.getId()).successEmpty(this::updateStatuses);
  }
  private void stop() {
    rest.stop(selected.getId()).successEmpty(this::updateStatuses);
  }

  private void startAll() {
    rest.startAll().successEmpty(this::updateStatuses);
  }
  private void stopAll() {
    rest.stopAll().successEmpty(this::updateStatuses);
  }

  /**
   * The new row has no id until it is saved. Its config comes from the current user's
   * stimate.configId and stimate.configName attributes. Its schedule is a cron expression with a
   * leading seconds field that fires at minutes 0 and 30 of every hour.
   */
  private void create() {
    TaskDTO item = new TaskDTO();
    WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();
    item.setDescription("Новая задача...");
    item.setConfig(StimateConfigKey.of(details.getAttribute("stimate.configId"),
        details.getAttribute("stimate.configName")
        ));
    item.setSettings("0 0/30 * * * ?");
    grid.getStore().add(0, item);
    // The row was inserted at index 0, so editing opens on its first column, the name.
    grid.getEditing().startEditing(new Grid.GridCell(0, 0));
  }

  /**
   * A saved row is removed from the store only after the server confirms the delete, an unsaved
   * row at once; then the first row is selected, with no multi-select.
   */
  private void remove() {
    // A null id marks a row that was never saved, so there is nothing to delete on the server.
    if (selected.getId() == null) {
      grid.getStore().remove(selected);
      grid.getSelectionModel().select(0, false);
      return;
    }
    rest.delete(selected.getId()).success(r -> {
      grid.getStore().remove(selected);
      grid.getSelectionModel().select(0, false);
    });
  }

  /**
   * Receives the combo box's setter. It opens a program-editor dialog and, when a record is
   * chosen, passes back a NamedModel built from the record's id (converted to Integer) and its
   * text. A null selection leaves the value unchanged.
   */
  private void selectProggam(Consumer<NamedModel> c) {
    SelectRecordValueDialog dialog = new SelectRecordValueDialog(ProgramEditor::new, "Редактор программ", 1000, 800);
    dialog.show();
    dialog.setOnEsc(false);

    dialog.setContexValue(null, null);
    dialog.addSelectionHandler(new SelectionHandler<RecordValue>() {
      @Override
      public void onSelection(SelectionEvent<RecordValue> event) {
        RecordValue rv = event.getSelectedItem();
        if (rv != null) {
          c.accept(new NamedModel(SafeUtils.toInteger(rv.getId()), rv.getText()));
        }
      }
    });
  }

}
