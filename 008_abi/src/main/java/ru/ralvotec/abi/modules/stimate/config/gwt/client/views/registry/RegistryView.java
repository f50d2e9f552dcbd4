/*
 * Builds a two-pane registry editor, with the registry tree on the left and the entry editor on
 * the right. Selecting a node writes its backslash-joined path into the shared RegistryContext,
 * and the entry editor reads that path through RegEntryContext. The editor is then reloaded and
 * enabled; an empty selection disables it. Import uploads a file and then reloads the tree. Export
 * asks the server for the selected node's file and downloads it.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.registry;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.RegistryRpc;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.shared.util.Lists;

public class RegistryView extends CompositeLayout {

  /**
   * Holds the registry module and the path of the selected node. The path changes on every
   * selection, so any RegEntryContext built over this instance always sees the latest value.
   */
  static class RegistryContext extends GroupsContext {
    private static final long serialVersionUID = 1L;
    private String registryModule;
    private String path;

    RegistryContext(String registryModule, String sectionId, String objType) {
      super(sectionId, objType);
      this.registryModule = registryModule;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public String getRegistryModule() {
      return registryModule;
    }

    public void setRegistryModule(String registryModule) {
      this.registryModule = registryModule;
    }
  }

  /**
   * Keeps no state of its own: both getters cast masterContext to RegistryContext. That cast holds
   * because the constructor only accepts a RegistryContext.
   */
  static class RegEntryContext extends StimateRuntimeContext {
    private static final long serialVersionUID = 1L;

    RegEntryContext(String objType, RegistryContext masterContext) {
      super(objType, masterContext);
    }

    public String getPath() {
      return ((RegistryContext) masterContext).getPath();
    }

    public String getRegistryModule() {
      return ((RegistryContext) masterContext).getRegistryModule();
    }
  }

  public interface I18n extends Messages {
    @DefaultMessage("Предупреждение")
    String warning();

    @DefaultMessage("Не выбран узел реестра!")
    String nodeNotSelected();
  }

  private final static RegistryView.I18n messages = GWT.create(RegistryView.I18n.class);
  private final ObjectGroupsPanel registryTree;
  private final RegEntryView regEntryView;
  private final RegistryView.RegistryContext regContext;

  public RegistryView(String registryModule) {
    regContext = new RegistryContext(registryModule, "102", "0");
    final RegEntryContext regEntryContext = new RegEntryContext("", regContext);
    BaseObjectGroupsPanelRpc rpc = new BaseObjectGroupsPanelRpc(regContext.getRegistryModule(), regContext);
    // Overrides canInsertChild to return true for every item, so child insertion is allowed on any
    // node.
    registryTree = new ObjectGroupsPanel(regContext, rpc) {
      protected boolean canInsertChild(TreeItem item) {
        return true;
      }
    };
    registryTree.setHeaderVisible(false);
    // The handler reads the regEntryView field when an event arrives, not when the handler is
    // created, so it uses the view assigned further down.
    registryTree.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {
      @Override
      public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
        if (Lists.isNullOrEmpty(event.getSelection())) {
          regEntryView.setEnabled(false);
        } else {
          // Only the first selected item is used. The path must be stored before the reload,
          // because the entry view gets it through RegEntryContext while reloading.
          regContext.setPath(calculateFullPath(event.getSelection().get(0)));
          reloadRegEntryEditor();
          regEntryView.setEnabled(true);
        }
      }
    });

    reloadRegistryTree();
    regEntryView = new RegEntryView(regEntryContext);
    // Docks the tree at a fixed width of 300 on the left and gives the rest of the space to the
    // entry editor.
    initWidget(UI.containers().dock().left(registryTree, 300).center(regEntryView).build());
  }

  /**
   * The dialog's hide handler does the work: it stops if the dialog was cancelled or has no
   * deferred id. Otherwise it sends that id to importRegNode and rebuilds the tree on success.
   */
  public void importData() {
    UploadFileDialog dlg = new UploadFileDialog();
    dlg.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
      @Override
      public void onDialogHide(DialogHideEvent event) {
        UploadFileDialog source = (UploadFileDialog) event.getSource();
        if (source.isCancelled() || source.getDeferredId() == null)
          return;
        // processing
        RegistryRpc.Async.importRegNode(regContext.getRegistryModule(), source.getDeferredId(), new BaseAsyncCallback<Void>(RegistryView.this) {
          @Override
          protected void success(Void result) {
            // reload
            String selected = registryTree.getSelectedItemId();
            // Clears the store first, as reloadRegistryTree does. It then reloads from the root
            // with the id remembered before clearing as the second argument.
            registryTree.getGroupsTreeGrid().getTreeStore().clear();
            registryTree.loadObjectGroups(null, selected);
          }
        });
      }
    });
    dlg.show();
  }

  /**
   * Warns and stops when no node is selected. Otherwise it exports the selected node by id and
   * text, and downloads the deferred file whose id the server returns.
   */
  public void exportData() {

    if (registryTree.getSelectedItem() == null) {
      UI.dialogs().info(messages.warning(), messages.nodeNotSelected());
      return;
    }

    RegistryRpc.Async.exportRegNode(regContext.getRegistryModule(), registryTree.getSelectedItem().getId(), registryTree.getSelectedItem().getText(), new ClientAsyncCallback<DeferredFileInfo>(this) {

      @Override
      public void success(DeferredFileInfo result) {
        DeferredFilesUtils.download(result.getId());
      }
    });

  }

  /**
   * Walks from the item up through the tree store's getParent until it returns null, putting each
   * node's text in front. A backslash follows a node's text only once something is already built,
   * so there is never a trailing separator. For root "A", child "B" and leaf "C" the builder goes
   * "C", then "B\C", then "A\B\C". A null item gives an empty string.
   */
  private String calculateFullPath(TreeItem treeItem) {
    StringBuilder sb = new StringBuilder();
    TreeItem node = treeItem;
    while (node != null) {
      String text = sb.length() > 0 ? node.getText() + "\\" : node.getText();
      sb.insert(0, text);
      node = registryTree.getGroupsTreeGrid().getTreeStore().getParent(node);
    }
    return sb.toString();
  }

  /**
   * Clears the store and loads from the root with nothing to select.
   */
  private void reloadRegistryTree() {
    registryTree.getGroupsTreeGrid().getTreeStore().clear();
    registryTree.loadObjectGroups(null, null);
  }

  private void reloadRegEntryEditor() {
    regEntryView.reloadAll();
  }
}
