/*
 * Shows the user's files and folders as a tree grid with a toolbar and context menu for creating
 * folders, deleting, downloading, uploading and refreshing. The custom TreeLoader fetches each
 * node's children through UserFileRpc.getUserFiles, and its load handler writes the result into
 * treeStore, which keys items by full path. Selection changes feed updateActions, which enables
 * each action by whether the selected item is a directory and whether it has a parent in the
 * store. After a change on the server, reloadChildren or a direct load refreshes the affected
 * level, and the one-shot expandAfterLoad flag decides whether that node is reopened once its
 * children arrive.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.vfs;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.data.shared.IconProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.PromptMessageBox;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.common.gwt.client.execution.DeferredFileAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.gateway.common.model.UserFile;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.UserFileRpc;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.workspace.notifications.model.NotificationType;

public class UserFilesView extends CompositeLayout {

    private final VerticalLayoutContainer container = new VerticalLayoutContainer();
    /**
     * Also returned by getTree, which SelectFolderDialog uses to read the selection.
     */
    private final AbiGrid<UserFile> treeGrid;
    private final TreeStore<UserFile> treeStore;
    private final ToolBar toolBar = new ToolBar();
    /**
     * Built once in the constructor; the selection handlers read this field only when they fire,
     * by which time it has been assigned.
     */
    private ActionsList actions;

    /**
     * Passed unchanged to every getUserFiles call.
     */
    private final boolean showFiles;
    /**
     * Holds the selectFolder argument until the first successful load, which sets it back to null.
     */
    private String loadFilePath;
    /**
     * One-shot flag, set by createFolder or reloadChildren before a load and reset by the next
     * load event, which then reopens the loaded parent.
     */
    private boolean expandAfterLoad;

	public UserFilesView() {
		this(true, null);
	}

    /**
     * Builds the store, grid and loader before the actions, because updateActions, the menu and
     * the toolbar need both the grid and the actions list.
     */
    public UserFilesView(boolean showFiles, String selectFolder) {
        loadFilePath = selectFolder;
        this.showFiles = showFiles;
        
        // Keys items by full path, so two entries with the same path count as one, and a node is
        // found again after its level is reloaded.
        treeStore = new TreeStore<>(new ModelKeyProvider<UserFile>() {

            @Override
            public String getKey(UserFile file) {
                return file.getFullPath();
            }
        });


        List<ColumnConfig<UserFile, ?>> columns = createColumns();
        // The first column, the name, is the tree column that draws the expand controls.
        treeGrid = new AbiGrid<>(treeStore, new ColumnModel<UserFile>(columns), columns.get(0));
        // No proxy is given; loadData is overridden instead, so each load goes straight to
        // UserFileRpc with the parent being loaded as config, or null when the top level is
        // loaded.
        final TreeLoader<UserFile> treeLoader = new TreeLoader<UserFile>(null) {
            @Override
            public boolean hasChildren(UserFile parent) {
                // Only directories get an expand control, so a file never triggers a load.
                return parent.isDirectory();
            }
            
            @Override
            protected void loadData(UserFile config,
                                    final Callback<List<UserFile>, Throwable> callback) {
                UserFileRpc.Async.getUserFiles(config, UserFilesView.this.showFiles,
                        new BaseAsyncCallback<UserFile[]>() {

                            @Override
                            protected void failure(Throwable caught) {
                                // Failures go to the loader callback unchanged, so the load
                                // handler below does not run and the store keeps its old children.
                                callback.onFailure(caught);
                            }

                            @Override
                            protected void success(UserFile[] result) {
                                if (loadFilePath != null) {
                                    loadFilePath = null;
                                }
                                callback.onSuccess(Arrays.asList(result));
                            }
                        });
            }
        };
        treeGrid.setTreeLoader(treeLoader);
        treeGrid.getTreeView().setAutoExpandMax(Integer.MAX_VALUE);
        treeGrid.getTreeView().setAutoExpandColumn(columns.get(0));
        // With caching off, every expand fetches the children again instead of reusing earlier
        // ones.
        treeGrid.setCaching(false);
        treeLoader.addLoadHandler(e -> {
           // Replaces the loaded parent's children with the reply, or the top-level items when the
           // parent is null, so entries removed on the server disappear.
           treeStore.replaceChildren(e.getLoadConfig(), e.getLoadResult());
           if (expandAfterLoad) {
               // Reset before scheduling so a later load does not expand again; the expand is
               // deferred until the store change has been processed.
               expandAfterLoad = false;
               Scheduler.get().scheduleDeferred(() -> treeGrid.setExpanded(e.getLoadConfig(), true));
           }
        });
        // Directories show the open or closed node icon of the tree appearance according to their
        // current expansion; all files share one icon.
        treeGrid.setIconProvider(new IconProvider<UserFile>() {
            @Override
            public ImageResource getIcon(UserFile file) {
                UserFile model = file;
                if (model.isDirectory()) {
                    return treeGrid.isExpanded(model) ? treeGrid.getTreeAppearance().openNodeIcon() : treeGrid.getTreeAppearance().closeNodeIcon();
                } else {
                    return StimateCommonResources.INSTANCE.cfsFile();
                }
            }
        });
 
        // Single selection: every action works on getSelectedItem alone.
        treeGrid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        // Both events run updateActions; the lambdas read the actions field at call time, after it
        // is assigned below.
        treeGrid.getSelectionModel().addSelectionChangedHandler(e -> updateActions(actions));
        treeGrid.getSelectionModel().addSelectionHandler(e -> updateActions(actions));


        this.actions = createActions();
        // Sets the initial state: nothing is selected yet, so every action except refresh starts
        // disabled.
        updateActions(actions);
        treeGrid.setContextMenu(createMenu(actions));
        fillToolBar(toolBar, actions);
        
        // The toolbar keeps its own height (-1) and the grid takes all remaining height.
        container.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.add(treeGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        initWidget(container);
    }
    
    public TreeGrid<UserFile> getTree() {
        return treeGrid;
    }

    private static final String ACTION_REFRESH = "refresh";
    private static final String ACTION_UPLOAD = "upload";
    
    @SuppressWarnings("unchecked")
	protected void updateActions(ActionsList actions) {
        UserFile selected = treeGrid.getSelectionModel().getSelectedItem();
        boolean notNull = selected != null;
        if (!notNull) {
            actions.get("create").setEnabled(false);
            actions.get("delete").setEnabled(false);
            actions.get("save").setEnabled(false);
            actions.get("createChild").setEnabled(false);
            actions.get(ACTION_UPLOAD).setEnabled(false);
            return;
        }
        boolean hasParent = notNull && treeGrid.getTreeStore().getParent(selected) != null;
        boolean directory = selected.isDirectory();
        actions.get("create").setEnabled(notNull && hasParent && directory);
        actions.get("delete").setEnabled(notNull && hasParent);
        actions.get("save").setEnabled(notNull && !directory);
        actions.get("createChild").setEnabled(notNull && directory);
        actions.get(ACTION_UPLOAD).setEnabled(notNull && directory);
    }
    
    /**
     * The action keys are looked up as plain strings in updateActions, createMenu and fillToolBar,
     * so a renamed key has to change in all of them.
     */
    private ActionsList createActions() {
        return ActionsBuilder.create()
            .action("save", () -> downloadFile())
                .hint("Сохранить файл")
                .icon(DefaultResources.INSTANCE.iconSave())
            .action("delete", () -> deleteFile())
                .hint("Удалить")
                .icon(DefaultResources.INSTANCE.remove())
            .action("create", () -> createFolder(false))
                .hint("Добавить папку")
                .icon(DocumentFilterPanelImages.INSTANCE.add())
            .action("createChild", () -> createFolder(true))
                .hint("Добавить подпапку")
                .icon(DocumentFilterPanelImages.INSTANCE.addChild())
            .action(ACTION_REFRESH, () -> reload())
                .hint("Обновить")
                .icon(DefaultResources.INSTANCE.sync())
            .action(ACTION_UPLOAD, () -> upload())
                .hint("Добавить файл")
                .icon(DefaultResources.INSTANCE.upload()).buildActionsList();
    }
    
    private List<ColumnConfig<UserFile, ?>> createColumns() {
        final List<ColumnConfig<UserFile, ?>> columns = new ArrayList<>();
        columns.add(new ColumnConfig<UserFile, String>(ValueProviders.readOnly("path", UserFile::getName), 500, "Имя"));
        columns.add(new ColumnConfig<UserFile, String>(ValueProviders.readOnly("size", t -> getFileSize(t)), 150, "Размер"));
        ColumnConfig<UserFile, Date> changeDateColumn = new ColumnConfig<UserFile, Date>(ValueProviders.readOnly("changeDate", UserFile::getLastModified), 180, "Изменен");
        columns.add(changeDateColumn);
        changeDateColumn.setCell(new DateCell(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)));
        // No column can be sorted or open a header menu, so rows stay in the order the store holds
        // them.
        FluentIterable.from(columns).forEach(c -> {c.setSortable(false); c.setMenuDisabled(true); });
        return columns;
    }
    
    /**
     * Asks for a name and, on OK with a non-empty value, creates the folder through
     * createDirectory. With child true it goes inside the selected item; otherwise it goes next to
     * it, under that item's parent, or at the top level when nothing is selected or the item has
     * no parent.
     */
    private void createFolder(boolean child) {
        PromptMessageBox mb = new PromptMessageBox("Пожалуйста, введите имя папки", "Имя не должно содержать символы \\/:*?\"<>|");
        mb.addDialogHideHandler(e -> {
            if (e.getHideButton() != Dialog.PredefinedButton.OK) {
                return;
            }
            String folderName = mb.getTextField().getValue();
            if (Strings.isNullOrEmpty(folderName)) {
                return;
            }
            UserFile selectedItem = treeGrid.getSelectionModel().getSelectedItem();
            UserFile parent = child ? selectedItem : selectedItem != null ? treeStore.getParent(selectedItem) : null;
            UserFileRpc.Async.createDirectory(parent, folderName, new BaseAsyncCallback<Void>() {

                @Override
                protected void success(Void result) {
                    // Reopens the parent after the reload when a subfolder was added, when the top
                    // level was reloaded, or when the parent was already open; a null parent stops
                    // the check before findNode.
                    expandAfterLoad = child || parent == null || treeGrid.findNode(parent).isExpanded();
                    // Reloads only the parent's level; the load handler replaces its children.
                    treeGrid.getTreeLoader().load(parent);
                }
            });
        });
        mb.show();
    }
    
    private Menu createMenu(ActionsList actions) {
        AbiMenu menu = new AbiMenu();
        actions.get("save").addTo(menu);
        menu.add(new SeparatorMenuItem());
        actions.get("create").addTo(menu);
        actions.get("createChild").addTo(menu);
        actions.get("delete").addTo(menu);
        return menu;
    }
    
    /**
     * Asks for confirmation, wording the prompt for a folder or a file, then deletes the selected
     * item. The parent level is reloaded in onAny, after success and failure alike; the parent is
     * looked up when the reply arrives, and the item is still in the store until that reload. A
     * top-level item has no parent, which causes a full reload.
     */
    private void deleteFile() {
        final UserFile selectedItem = treeGrid.getSelectionModel().getSelectedItem();
        String text = "Удалить выбранн" + (selectedItem.isDirectory() ? "ую папку" : "ый файл") + "?";
        Application.getWorkspace().confirm("Подтверждение удаления", text, () -> {
            
            UserFileRpc.Async.deleteFile(selectedItem, new BaseAsyncCallback<Void>() {

                @Override
                protected void onAny(Void result, Throwable caught) {
                    reloadChildren(treeStore.getParent(selectedItem));
                }
            });
        });
    }
    
    /**
     * Downloads the selected file through DeferredFileAsyncCallback; on failure only an error
     * notification is shown. Save is enabled only while a file is selected.
     */
    private void downloadFile() {
        UserFileRpc.Async.downloadFile(treeGrid.getSelectionModel().getSelectedItem(), 
            new DeferredFileAsyncCallback() {
            
            protected void failure(Throwable caught) {
                Application.hints().type(NotificationType.Error).title("Ошибка сохранения файла").text("Не удалось сохранить файл").show();
            }
            
        });
    }
    
    @SuppressWarnings("unchecked")
	private void fillToolBar(final ToolBar toolbar, final ActionsList actions) {
        actions.get("create").addTo(toolBar);
        actions.get("createChild").addTo(toolBar);
        actions.get("delete").addTo(toolBar);
        toolBar.add(new SeparatorToolItem());
        actions.get("save").addTo(toolBar);
        toolBar.add(new SeparatorToolItem());
        actions.get(ACTION_REFRESH).addTo(toolBar);
        toolBar.add(new SeparatorToolItem());
        actions.get(ACTION_UPLOAD).addTo(toolbar);
    }
    
    
    /**
     * Binary units: 1024, 1024² and 1024³ bytes.
     */
    private static final long KB_LIMIT = 1024L;
    private static final long MB_LIMIT = KB_LIMIT * 1024L;
    private static final long GB_LIMIT = MB_LIMIT * 1024L;
    private static final String DIRECTORY_SIZE_FILLER = "<папка>";
    
    /**
     * Picks the largest unit the size reaches and uses integer division, so the number is
     * truncated. Examples: 512 gives "512 Байт", 1536 gives "1 КБайт", and 5,000,000,000 gives "4
     * ГБайт" because it lies between 4 and 5 times GB_LIMIT. Directories show the filler text
     * instead of a size.
     */
    private String getFileSize(UserFile userFile) {
        if (userFile.isDirectory()) {
            return DIRECTORY_SIZE_FILLER;
        }
        long size = userFile.getSize();
        if (size < KB_LIMIT) {
            return String.valueOf(size) + " Байт";
        } else if (size < MB_LIMIT) {
            return String.valueOf(size / KB_LIMIT) + " КБайт";
        } else if (size < GB_LIMIT) {
            return String.valueOf(size / MB_LIMIT) + " МБайт";
        } else {
            return String.valueOf(size / GB_LIMIT) + " ГБайт";
        }
    }

    private void reload() {
        // Reloads the top level without clearing the store first; the load handler replaces the
        // top-level items, and expandAfterLoad is not changed.
        treeGrid.getTreeLoader().load(null);
    }
    
    /**
     * Refreshes one level. For a parent it records whether the node was open, drops its children
     * and reloads them, reopening it if it was open. For null it clears the whole store and
     * reloads the top level without expanding anything.
     */
    private void reloadChildren(UserFile parent) {
        if (parent != null) {
            expandAfterLoad = treeGrid.isExpanded(parent);
            treeStore.removeChildren(parent);
            treeGrid.getTreeLoader().load(parent);
        } else {
            expandAfterLoad = false;
            treeStore.clear();
            treeGrid.getTreeLoader().load(null);
        }
    }
    
    /**
     * Opens the upload dialog; when it closes without being cancelled, the file behind the
     * dialog's deferred id is uploaded into the selected directory, and that directory's children
     * are reloaded whether the call succeeded or not. Upload is enabled only while a directory is
     * selected.
     */
    private void upload() {
        UploadFileDialog dlg = new UploadFileDialog();
        dlg.addDialogHideHandler(event -> {
            UploadFileDialog source = (UploadFileDialog) event.getSource();
            if (!source.isCancelled()) {
                UserFile selectedItem = treeGrid.getSelectionModel().getSelectedItem();
                UserFileRpc.Async.uploadFile(selectedItem, source.getDeferredId(), new BaseAsyncCallback<Void>() {

                    @Override
                    protected void onAny(Void result, Throwable caught) {
                        reloadChildren(selectedItem);
                    }
                });
            }
        });
        dlg.show();
    }
}
