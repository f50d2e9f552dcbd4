/*
 * Shows the records of the table behind one script as an editable grid with navigation, edit and
 * clipboard actions. The constructor places only an "open" toolbar; refresh loads the table
 * metadata through DBViewRest, and createGrid then rebuilds the whole content. That content is a
 * RecordSetContext, a request builder that stamps every RPC with the script id, a record-set
 * control and the grid view. One ActionsList per grid is shared by the toolbar and the context
 * menu, and updateActions, registered as the context's actions updater, switches those actions
 * from the current selection and unsaved changes.
 */
package ru.ralvotec.abi.modules.stimate.dbview.gwt.client.view;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.HasWidgets;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.CommitChangesActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.dbview.rest.DBViewRest;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.toolbar.AbiSeparatorToolItemAppearance;

public class DataView extends CompositeLayout {
  private static final String ACTION_SELECT_FIRST = "selectFirst";
  private static final String ACTION_SELECT_LAST = "selectLast";
  private static final String ACTION_SELECT_NEXT = "selectNext";
  private static final String ACTION_SELECT_PREV = "selectPrev";
  private static final String ACTION_OPEN = "open";

  /**
   * Request builder bound to "dbview" and "HandleTable" through the base constructor, adding this
   * view's script id to each request.
   */
  private final class DataViewRequestBuilder extends RpcRequestBuilder {
    private DataViewRequestBuilder() {
      super("dbview", "HandleTable");
    }

    @Override
    protected RpcRequest addCommonParameters(RpcRequest request) {
      // Appends the outer scriptId and Refresh "0" to whatever the base builder adds; scriptId is
      // final, so every request from one view carries the same id.
      return super.addCommonParameters(request)
        .addParameter("ID", scriptId)
        .addParameter("Refresh", "0")
        ;
    }

    @Override
    public RpcRequest[] createDeleteRequest(List<Record> records) {
      // Indices are sorted ascending so each can be shifted by the number of deletions already
      // queued before it.
      Integer[] idxs = records.stream().map(Record::getIndex).sorted().toArray(Integer[]::new);
      List<RpcRequest> requests = new ArrayList<>();

      for (int i = 0; i < idxs.length; i++) {
        Integer idx = idxs[i];
        // Each earlier DeleteRecord moves later rows up by one, so the index is reduced by the
        // count of preceding deletes; for selected indices 5, 2 and 7 the requests carry 2, 4 and
        // 5, which holds only if the server applies them in this order.
        int idxAfterRemovePrevRecords = idx - i;
        requests.add(createBaseRequest().setCommand(
          new RpcCommand("DeleteRecord")
            .addContent("RecordIndex", idxAfterRemovePrevRecords)
        ));

      }

      return requests.toArray(new RpcRequest[0]);
    }

  }

  /**
   * Record-set control whose commit and cancel both go through sendPendingsRequest and then
   * resynchronise the loader from the server reply.
   */
  private final class DVRecordSetControl extends RecordSetControl {
    private DVRecordSetControl(RpcRequestBuilder requestBuilder, RecordSetContext<?> recordSetContext) {
      super(requestBuilder, recordSetContext);
    }

    @Override
    public void commitPendings() {
      sendPendingsRequest(requestBuilder.createCommitUpdatesRequest());
    }

    @Override
    public void cancelPendings() {
      sendPendingsRequest(requestBuilder.createCancelUpdatesRequest());
    }

    /**
     * Sends only while updatesPending is set and throws IllegalStateException otherwise. On
     * success it clears the pending flag, reinitialises the loader with RecordCount, drops local
     * unsaved changes and reselects the row at RecordIndex. Both keys must be present as decimal
     * strings, or Integer.valueOf throws.
     */
    private void sendPendingsRequest(RpcRequest rpcRequest) {
      if (updatesPending) {
        StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[] {rpcRequest}, "result"
          , new ClientAsyncCallback<HashMap<String, String>>() {
            @Override
            protected void success(HashMap<String, String> result) {
              handleUpdatesPending(false);
              getStimateLoader().init(Integer.valueOf(result.get("RecordCount")));
              clearUsavedChanges();
              selectByIndex(Integer.valueOf(result.get("RecordIndex")));
            }
          });
      } else {
        throw new IllegalStateException("Has no updatesPending");
      }
    }
  }

  private final VerticalLayoutContainer mainContainer;
  /**
   * recordSetContext, requestBuilder, recordSetControl and gridView stay null until createGrid
   * first receives non-null metadata, and each later such call replaces all four.
   */
  private RecordSetContext<SimpleTableMetadata> recordSetContext;
  private final String scriptId;
  private RpcRequestBuilder requestBuilder;
  private RecordSetControl recordSetControl;
  private GridRecordSetView2 gridView;

  /**
   * Until refresh succeeds, the only content is a toolbar whose "open" action calls refresh.
   */
  public DataView(String scriptId) {
    this.scriptId = scriptId;
    this.initWidget(
      mainContainer = UI.containers().vertical()
        .add(UI.toolbar().actions(
          UI.actions()
            .action(ACTION_OPEN, "Открыть", this::refresh)

        ))
        .build()
    );
  }

  /**
   * A null or empty scriptId disables the view but leaves any previously built grid in the
   * container.
   */
  public void refresh() {
    if (!Strings.isNullOrEmpty(scriptId)) {
      setEnabled(true);
      DBViewRest.$
        .getTableMetadata(scriptId)
        .mask(this)
        .success(this::createGrid)
      ;
    } else { // scriptId is not selected
      setEnabled(false);
    }
  }

  /**
   * Builds a new ActionsList per grid. The lambdas read the recordSetControl field only when they
   * run, so they always act on the control made by the latest createGrid. Ctrl+C is registered
   * with allowHotKeyEventPropagation, so the key event continues past this action.
   */
  private ActionsList createActions() {
    ActionsBuilder actionsBuilder = ActionsBuilder.create()
      .action(ACTION_OPEN, "Открыть", this::refresh)

      .action("save", () -> recordSetControl.saveRecord())
      .hint("Сохранить")
      .icon(DefaultResources.INSTANCE.iconSave())
      .hotkey("Ctrl+S")

      .action("delete", () -> recordSetControl.deleteRecords())
      .hint("Удалить")
      .icon(DefaultResources.INSTANCE.remove())
      .hotkey("Ctrl+Del")

      .action("create", () -> recordSetControl.createRecord())
      .hint("Новая запись")
      .icon(CommonResources.$.actionCreate())
      .hotkey("Insert")

      .action("rejectChanges", () -> recordSetControl.rejectChanges())
      .hint("Отменить изменения")
      .icon(DefaultResources.INSTANCE.iconCancel())

      .action(ACTION_SELECT_FIRST, "<<", () -> recordSetControl.selectFirst())
      .hint("Первая запись")

      .action(ACTION_SELECT_LAST, ">>", () -> recordSetControl.selectLast())
      .hint("Последняя запись")

      .action(ACTION_SELECT_NEXT, ">", () -> recordSetControl.selectNext())
      .hint("Следующая запись")

      .action(ACTION_SELECT_PREV, "<", () -> recordSetControl.selectPrev())
      .hint("Предыдущая запись")

      .action("copyToClipboard", ctx -> recordSetControl.copyToClipboard(ctx))
      .hint("Копировать в буфер")
      .hotkey("Ctrl+C")
      .allowHotKeyEventPropagation()

      .action("pasteFromClipboard", () -> recordSetControl.pasteRecords())
      .hint("Вставить из буфера [Crtl+V]")

      ;

    return actionsBuilder.buildActionsList();
  }

  /**
   * Lays out "open" and the four navigation actions, a separator, then save, reject and delete;
   * create, copy and paste appear only in the context menu. A new separator is made per toolbar
   * because a widget can have only one parent.
   */
  private ToolBar createToolbar(ActionsList actions) {
    SeparatorToolItem separator = new SeparatorToolItem(new AbiSeparatorToolItemAppearance());
    ToolBar toolBar = new ToolBar();
    actions.get(ACTION_OPEN).addTo(toolBar);
    actions.get(ACTION_SELECT_FIRST).addTo(toolBar);
    actions.get(ACTION_SELECT_PREV).addTo(toolBar);
    actions.get(ACTION_SELECT_NEXT).addTo(toolBar);
    actions.get(ACTION_SELECT_LAST).addTo(toolBar);
    toolBar.add(separator);
    actions.get("save").addTo(toolBar);
    actions.get("rejectChanges").addTo(toolBar);
    actions.get("delete").addTo(toolBar);

    return toolBar;
  }

  /**
   * Null metadata empties and disables the content, yet the fields from an earlier grid are left
   * as they were.
   */
  private void createGrid(SimpleTableMetadata tableMetadata) {
    if (tableMetadata == null) {
      mainContainer.clear();
      mainContainer.setEnabled(false);
      return;
    }

    mainContainer.setEnabled(true);
    recordSetContext = new RecordSetContext((BaseTableMetadata) tableMetadata);
    recordSetContext.setRestoreSelectionById(true);
    // Auto-save and auto-commit are always set opposite to each other, both following the client's
    // auto-commit setting.
    recordSetContext.setAutoSave(!StimateClientInfo.isAutoCommitEnabled());
    recordSetContext.setAutoCommit(StimateClientInfo.isAutoCommitEnabled());
    recordSetContext.setActions(createActions());
    recordSetContext.setGroupable(true);
    recordSetContext.setActionsUpdater(this::updateActions);
    // The menu is built from the same ActionsList as the toolbar, so enabling or disabling an
    // action affects both places.
    recordSetContext.setMenu(createMenu(recordSetContext.getActions()));

    // Control and grid are built only after the context is fully configured, since both take it at
    // construction.
    requestBuilder = new DataViewRequestBuilder();
    recordSetControl = new DVRecordSetControl(requestBuilder, recordSetContext);
    gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext
      , new RecordSetGridColumnConfigsFactory()

    );

    recordSetControl.setView(gridView);
    gridView.setBorders(true);

    recordSetControl.selectById(null);
    // Registers tuneRecordSet as the tuner, so record titles are trimmed on data that reaches the
    // control after this point.
    recordSetControl.setTuner(this::tuneRecordSet);

    // Old content is removed only now, after the new control and grid are fully wired.
    mainContainer.clear();
    ToolBar toolbar;
    mainContainer.add(
      UI.containers().vertical()
        .add(toolbar = createToolbar(recordSetContext.getActions()))
        .add(gridView.asWidget(), 1, 1)
        .build()
      , new VerticalLayoutContainer.VerticalLayoutData(1, 1)
    );

    // Adds the commit-related controls for the new recordSetControl to the toolbar just created.
    CommitChangesActionsSupport commitChangesActionsSupport = new CommitChangesActionsSupport(
      recordSetControl
    );
    commitChangesActionsSupport.addToToolBar(toolbar);
    // Forces a relayout because the container's children were replaced after it was attached.
    mainContainer.forceLayout();
  }

  /**
   * Clears the title of every non-root record that has no child directly after it, meaning the
   * next record is at level 0 or at the same or a shallower level, or there is no next record.
   * Level-0 records keep their titles.
   */
  private void tuneRecordSet(RecordSetWrapper rs) {
    Record[] records = rs.getRecordSet().getRecords();
    int lastIdx = records.length - 1;
    for (int i=0; i <= lastIdx; i++) {
      Record r = records[i];

      if (r.getLevel() > 0) { // skip root record
        if (i + 1 <= lastIdx) {
          Record nextRecord = records[i+1];
          // Levels 0, 1, 2, 2, 1 clear the titles at indices 2, 3 and 4; index 1 keeps its title
          // because level 2 follows it, and index 0 is level 0.
          if (nextRecord.getLevel() == 0 || nextRecord.getLevel() <= r.getLevel()) { // no child records follow
            r.setRecordTitle(null);
          }

        } else { // last record has no children
          r.setRecordTitle(null);
        }
      }
    }
  }

  /**
   * Menu order is copy, paste, separator, create, save, reject, delete.
   */
  private Menu createMenu(ActionsList actions) {
    AbiMenu menu = new AbiMenu();
    actions.get("copyToClipboard").addTo(menu);
    actions.get("pasteFromClipboard").addTo(menu);
    menu.add(new SeparatorMenuItem());
    actions.get("create").addTo(menu);
    actions.get("save").addTo(menu);
    actions.get("rejectChanges").addTo(menu);
    actions.get("delete").addTo(menu);
    return menu;
  }

  /**
   * Works from the control's current selection. A group row disables every action first, and only
   * the four navigation actions are then re-enabled as needed.
   */
  private void updateActions(ActionsList actions) {
    boolean recordNotNull = recordSetControl.getSelectedItem() != null;
    if (recordNotNull && recordSetControl.getSelectedItem().isGroup()) {
      actions.disable();
    } else {
      actions.enable();

      boolean isEditable = recordSetControl.isEditable();
      boolean hasModifiedRecord = recordSetControl.hasModifiedOrNewRecord();
      boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
      // Creating requires an editable set, no modified or new record, and the control's permission
      // to create records.
      boolean canCreate = isEditable
        && !hasModifiedRecord
        && recordSetControl.getCanCreateRecords()
        ;

      actions.get("create").setEnabled(canCreate);
      // Deleting requires an editable set, a selection the control allows to be deleted, and no
      // modified or new record.
      actions.get("delete").setEnabled(isEditable
        && canDelete
        && !hasModifiedRecord
      );

      // Save and reject apply only while a modified or new record exists.
      actions.get("rejectChanges").setEnabled(hasModifiedRecord);
      actions.get("save").setEnabled(hasModifiedRecord);

      boolean copyRecordsEnabled = !hasModifiedRecord && !(recordSetControl.getSelectedItems().isEmpty());
      // Paste requires create to be enabled, which already implies editable and unmodified, so
      // paste follows canCreate.
      boolean pasteRecordsEnabled =  isEditable && !hasModifiedRecord && actions.get("create").isEnabled();

      // The control receives the copy and paste flags as well as the menu actions, so both places
      // agree on what is allowed.
      recordSetControl.setCopyRecordsEnabled(copyRecordsEnabled);
      recordSetControl.setPasteRecordsEnabled(pasteRecordsEnabled);

      actions.get("copyToClipboard").setEnabled(copyRecordsEnabled);
      actions.get("pasteFromClipboard").setEnabled(pasteRecordsEnabled);
    }

    // Navigation is always recomputed, even after the group case. With the first row selected,
    // first and previous are disabled; with no selection, all four are disabled.
    boolean isNotFirstRecord = !recordSetControl.isFirstSelected();
    boolean isNotLastRecord = !recordSetControl.isLastSelected();

    actions.get(ACTION_SELECT_FIRST).setEnabled(recordNotNull && isNotFirstRecord);
    actions.get(ACTION_SELECT_PREV).setEnabled(recordNotNull && isNotFirstRecord);
    actions.get(ACTION_SELECT_NEXT).setEnabled(recordNotNull && isNotLastRecord);
    actions.get(ACTION_SELECT_LAST).setEnabled(recordNotNull && isNotLastRecord);

  }
}
