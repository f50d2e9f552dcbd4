/*
 * Builds the programs tab: a tree grid of directories and programs loaded over REST, a search bar
 * with a name box and two lock filters, context-menu actions, and a tab panel where program
 * editors open beside the tree. The constructor asks the server whether version control is
 * enabled. If it is, drag-and-drop moving is attached; if not, the lock filters, the commit
 * toolbar and the folder and move actions are removed. The stored flag later disables cell editors
 * and is passed to every editor. Create, save, delete and move requests name their locations with
 * slash-joined paths that getItemPath builds by walking parents in the tree store. Reloading
 * either runs the grid's tree loader or, when a filter is set, replaces the store with a subtree
 * the server returns, built into nodes here.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.views;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.cell.core.client.form.TriggerFieldCell;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.dnd.core.client.DndDragStartEvent;
import com.sencha.gxt.dnd.core.client.DndDropEvent;
import com.sencha.gxt.dnd.core.client.TreeGridDragSource;
import com.sencha.gxt.dnd.core.client.TreeGridDropTarget;
import com.sencha.gxt.theme.base.client.field.TriggerFieldDefaultAppearance;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.DateTimePropertyEditor;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.PropertyEditor;
import com.sencha.gxt.widget.core.client.form.TriggerField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;
import com.sencha.gxt.widget.core.client.treegrid.TreeGridView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.data.BooleanLabelProvider;
import ru.ralvotec.abi.common.gwt.client.events.TabToolItemClickEvent;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.ClickableCellWithToolTip;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ProgramRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.SingleProgramEditor;
import ru.ralvotec.abi.modules.stimate.programs.dto.MoveToDirectoryRequest;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramFilter;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramsSubTree;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.rest.ProgramsRest;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.widgets.SelectProgramDirectoryDialog;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.field.AbiTriggerFieldAppearance;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tools.AbiTools;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.util.FormatUtils;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Composite widget whose root is the tab panel: the first tab holds the tree grid and its search
 * bar, and each later tab holds one program editor.
 */
public class ProgramsView extends CompositeLayout {

    /**
     * Joins path segments in getItemPath and splits them again in findItemByPath, so both must use
     * the same separator.
     */
    private static final String PATH_SEPARATOR = "/";
    private static final String ACTION_COMMIT = "commit";
    private static final String ACTION_EDIT = "edit";
    private static final String ACTION_ADD_FOLDER = "addFolder";
    private static final String ACTION_MOVE = "move";
    /**
     * Id of the refresh tool item on the programs tab; onTabToolItemClick matches clicks against
     * it.
     */
    private static final String TAB_TOOL_ITEM_UPDATE = "update";
    private static final String TOOLS_CAPTION = "Обновить список программ";

    /**
     * Stylesheet bundle for the tree rows; CSS is read by getRowStyle to mark locked items.
     */
    public interface ProgramsViewResources extends ClientBundle {
        ProgramsViewResources INSTANCE = GWT.create(ProgramsViewResources.class);
        ProgramsViewStyles CSS = INSTANCE.css();
        /**
         * Reading any of these interface constants initializes all of them in order, so the first
         * access to CSS also calls ensureInjected and puts the stylesheet on the page before a row
         * asks for its class name.
         */
        boolean[] _injected = new boolean[]{INSTANCE.css().ensureInjected()};

        @ClientBundle.Source("ProgramsViewStyles.css")
        ProgramsViewStyles css();

        interface ProgramsViewStyles extends CssResource {
            /**
             * Row class applied by getRowStyle to every item whose isLocked is true.
             */
            String lockedItem();
        }
    }

    /**
     * Trigger-field resources for the name-column editor: the standard field CSS plus the theme's
     * trigger CSS, with the button images replaced.
     */
    public interface ButtonFieldResources extends TriggerFieldDefaultAppearance.TriggerFieldResources, AbiCommonResources {
        @Override
        @ClientBundle.Source({ "com/sencha/gxt/theme/base/client/field/ValueBaseField.css",
                "com/sencha/gxt/theme/base/client/field/TextField.css", "com/sencha/gxt/theme/base/client/field/TriggerField.css",
                "ru/ralvotec/abi/ui/gwt/theme/abi/client/field/AbiTriggerField.css" })
        AbiTriggerFieldAppearance.AbiTriggerFieldStyle css();

        /**
         * The normal and clicked states share the same image; focus and hover each have their own.
         */
        @ClientBundle.Source("ru/ralvotec/abi/modules/stimate/refbooks/gwt/client/resources/triggerRefBook.png")
        ImageResource triggerArrow();

        @ClientBundle.Source("ru/ralvotec/abi/modules/stimate/refbooks/gwt/client/resources/triggerRefBook.png")
        ImageResource triggerArrowClick();

        @ClientBundle.Source("ru/ralvotec/abi/modules/stimate/refbooks/gwt/client/resources/triggerRefBookFocus.png")
        ImageResource triggerArrowFocus();

        @ClientBundle.Source("ru/ralvotec/abi/modules/stimate/refbooks/gwt/client/resources/triggerRefBookOver.png")
        ImageResource triggerArrowOver();

    }

    /**
     * Wires drag-and-drop moving onto the tree grid. request and oldParent are filled by the drag
     * source's onDragDrop and read by the drop handler below, so the handler depends on the source
     * having built the request for the same drop. After each outcome request is set back to null.
     */
    private static class DNDHandler {
        private MoveToDirectoryRequest request;
        private ProgramTreeItem oldParent;

        @SuppressWarnings("unchecked")
        DNDHandler(final TreeGrid<ProgramTreeItem> grid) {

            new TreeGridDragSource<ProgramTreeItem>(grid) {
                @Override
                protected void onDragDrop(DndDropEvent e) {
                    // The dragged nodes, already narrowed to unlocked items by onDragStart.
                    List<TreeStore.TreeNode<ProgramTreeItem>> sel = (List<TreeStore.TreeNode<ProgramTreeItem>>) e.getData();
                    request = new MoveToDirectoryRequest();
                    List<ProgramTreeItem> programs = new ArrayList<ProgramTreeItem>();
                    Map<String, ProgramTreeItem> dirsPaths = new HashMap<String, ProgramTreeItem>();
                    for (TreeStore.TreeNode<ProgramTreeItem> s : sel) {
                        ProgramTreeItem source = s.getData();
                        // Overwritten for each dragged node, so with nodes from several folders
                        // this ends up as the parent of the last node in the list.
                        oldParent = grid.getTreeStore().getParent(source);
                        if (source.isDirectory()) {
                            // Directories are sent keyed by their full path in the current tree.
                            // Programs are sent as items, so the server receives two separate
                            // collections.
                            dirsPaths.put(getItemPath(grid.getTreeStore(), source), source);
                        }
                        else {
                            programs.add(source);
                        }
                    }
                    request.setSourcePrograms(programs);
                    request.setSourceDirsPaths(dirsPaths);
                    // The request is complete before the base drop handling runs.
                    super.onDragDrop(e);
                }

                @Override
                protected void onDragStart(DndDragStartEvent event) {
                    // The base call fills the event data with the selected nodes first, and only
                    // then is that list filtered. For example, dragging two programs where one is
                    // locked moves only the unlocked one. If every selected node is locked the
                    // drag is cancelled.
                    super.onDragStart(event);
                    List<TreeStore.TreeNode<ProgramTreeItem>> selectedSubTrees = (List<com.sencha.gxt.data.shared.TreeStore.TreeNode<ProgramTreeItem>>) event.getData();
                    if (selectedSubTrees != null) {
                        List<TreeStore.TreeNode<ProgramTreeItem>> checkedSubTrees = new ArrayList<com.sencha.gxt.data.shared.TreeStore.TreeNode<ProgramTreeItem>>();
                        for (TreeStore.TreeNode<ProgramTreeItem> treeNode : selectedSubTrees) {
                            if (!treeNode.getData().isLocked()) {
                                checkedSubTrees.add(treeNode);
                            }
                        }
                        if (checkedSubTrees.isEmpty()) {
                            event.setCancelled(true);
                        }
                        else {
                            event.setData(checkedSubTrees);
                        }
                    }
                }
            };


            TreeGridDropTarget<ProgramTreeItem> dropTarget = new TreeGridDropTarget<ProgramTreeItem>(grid) {

                @Override
                protected void clearStyle(Tree.TreeNode<ProgramTreeItem> node) {
                    // Removes the drop highlight from the node's row. A node whose row is not
                    // rendered returns null and is skipped.
                    Element row = getWidget().getView().getRow(node.getModel());
                    if (row != null) {
                        getWidget().getTreeView().onDropChange(row, false);
                    }
                }

                @Override
                protected void appendModel(ProgramTreeItem p, List<?> items, int index) {
                    // Forces every dropped item to index 0, so it lands as the first child of the
                    // drop target whatever position the pointer pointed at.
                    index = 0;
                    super.appendModel(p, items, index);
                }
            };

            // Runs once the drop has placed the nodes in the store. A move request is sent only
            // when the first node's parent actually changed; dropping back into the same folder
            // just discards the request.
            dropTarget.addDropHandler(e -> {
                List<TreeStore.TreeNode<ProgramTreeItem>> sel = (List<TreeStore.TreeNode<ProgramTreeItem>>) e.getData();
                if (sel.isEmpty()) {
                    request = null;
                }
                TreeStore.TreeNode<ProgramTreeItem> s = sel.get(0);
                ProgramTreeItem source = s.getData();
                // Read after the drop, so this is the destination folder, or null when dropped at
                // the root level.
                ProgramTreeItem newParent = grid.getTreeStore().getParent(source);
                if (!Objects.equals(oldParent, newParent)) {
                    // A null parent gives an empty path, which the request uses for the root
                    // level.
                    request.setTargetPath(getItemPath(grid.getTreeStore(), newParent));
                    ProgramsRest.$.moveToDir(request).mask(grid).success(r -> {
                        // Items the server refused are taken out of their new place and put back
                        // under oldParent through safeAddToStore, and their names are then listed
                        // in an error dialog.
                        if (!Lists.isNullOrEmpty(r.getNotMovedItems())) {
                            for (ProgramTreeItem item : r.getNotMovedItems()) {
                                grid.getTreeStore().remove(grid.getTreeStore().findModelWithKey(item.getId()));
                            }

                            ProgramsView.safeAddToStore(grid, oldParent, r.getNotMovedItems());
                            showNotMovedItemsError(r.getNotMovedItems());
                        }
                        if (!Lists.isNullOrEmpty(r.getMovedItems())) {
                            // Moved programs are replaced with the server's copies so columns such
                            // as lock data refresh. Directories keep the objects already placed by
                            // the drop.
                            for (ProgramTreeItem item : r.getMovedItems()) {
                                // directories are not updated in the store
                                if (!item.isDirectory()) {
                                    grid.getTreeStore().update(item);
                                }
                            }
                        }
                        request = null;
                    })
                    .failure(ex -> {
                        // On failure every source item from the request, programs and directories
                        // alike, is removed from where it was dropped and re-inserted under
                        // oldParent before the exception is reported.
                        List<ProgramTreeItem> notMovedItems = new ArrayList<ProgramTreeItem>(request.getSourcePrograms());
                        notMovedItems.addAll(request.getSourceDirsPaths().values());

                        if (!Lists.isNullOrEmpty(notMovedItems)) {
                            FluentIterable.from(notMovedItems).forEach(grid.getTreeStore()::remove);
                            ProgramsView.safeAddToStore(grid, oldParent, notMovedItems);
                        }
                        request = null;
                        Application.getWorkspace().handleException(ex);
                    });
                }
                else {
                    request = null;
                }
            });

            // No auto-expanding while hovering. Drags may start and end in this same grid, and
            // dropping onto a folder adds the items as its children.
            dropTarget.setAutoExpand(false);
            dropTarget.setAllowSelfAsSource(true);
            dropTarget.setAddChildren(true);

        }
    }


    /**
     * Carries the row's tree item from createToolTipLoaderConfig to loadTooltip, so the tooltip
     * can tell directories from programs.
     */
    private static class ProgramCellToolTipLoaderConfig extends ClickableCellWithToolTip.CellToolTipLoaderConfig {
        private final ProgramTreeItem programTreeItem;

        ProgramCellToolTipLoaderConfig(ClickableCellWithToolTip<?> cell, ProgramTreeItem programTreeItem) {
            super((ClickableCellWithToolTip) cell);
            this.programTreeItem = programTreeItem;
        }

        public ProgramTreeItem getProgramTreeItem() {
            return programTreeItem;
        }
    }

    /**
     * Name cell that renders the plain escaped name and loads its tooltip lazily: directories show
     * their name, and programs show creation, last-edit and size details fetched from the server.
     */
    private class NameToolTipCell extends ClickableCellWithToolTip<String> {

        NameToolTipCell() {
            super(new String[0]);
        }

        @Override
        public void render(Context context, String value, SafeHtmlBuilder sb) {
            sb.appendHtmlConstant("<span>");
            // A null name renders as an empty span rather than the text null.
            sb.appendEscaped(value != null ? value : "");
            sb.appendHtmlConstant("</span>");
        }

        @Override
        protected void loadTooltip(CellToolTipLoaderConfig loadConfig, AsyncCallback<String> callback) {
            // The cast holds because createToolTipLoaderConfig below always returns this subclass.
            ProgramTreeItem programTreeItem = ((ProgramCellToolTipLoaderConfig) loadConfig).getProgramTreeItem();

            // Directories answer at once with their name; only programs cost a server call on each
            // tooltip load.
            if (programTreeItem.isDirectory()) {
                callback.onSuccess(programTreeItem.getName());
            }
            else {
                ProgramsRest.$.getProgramInfo(programTreeItem.getProgramId()).success(i -> {
                    // a program the configuration database doesn't hold yet has no details
                    if (i == null) {
                        callback.onSuccess(programTreeItem.getName());
                        return;
                    }
                    SafeHtmlBuilder builder = new SafeHtmlBuilder();
                    builder.appendHtmlConstant("<div>");
                    builder.appendHtmlConstant("<span>");
                    builder.appendHtmlConstant("Создана");
                    // Each date is appended only when present. User names go through
                    // String.valueOf, so a missing user prints as null, and they are escaped while
                    // the fixed captions are appended as constants.
                    if (i.getCreateDate() != null) {
                        builder.appendHtmlConstant(" " + FormatUtils.format(ClientFormats.DATE_TIME_SHORT_TEXT_FORMAT, i.getCreateDate()));
                    }
                    builder.appendHtmlConstant(" пользователем ");
                    builder.appendEscaped(String.valueOf(i.getCreateUser()));
                    builder.appendHtmlConstant("<BR>Последнее редактирование");
                    if (i.getLastUpdateDate() != null) {
                        builder.appendHtmlConstant(" " + FormatUtils.format(ClientFormats.DATE_TIME_SHORT_TEXT_FORMAT, i.getLastUpdateDate()));
                    }
                    builder.appendHtmlConstant(" пользователем ");
                    builder.appendEscaped(String.valueOf(i.getLastUpdateUser()));
                    builder.appendHtmlConstant("<BR> Размер: ");
                    builder.appendHtmlConstant(String.valueOf(i.getSize()));
                    builder.appendHtmlConstant("</span>");
                    builder.appendHtmlConstant("</div>");
                    // The assembled HTML string is what the cell shows as the tooltip body.
                    callback.onSuccess(builder.toSafeHtml().asString());
                });
            }
        }

        @Override
        protected ProgramCellToolTipLoaderConfig createToolTipLoaderConfig(Cell.Context context, Element parent, String value) {
            // The grid is keyed by ProgramTreeItem::getId, so the context key is an item id and
            // this lookup finds the hovered row's model.
            ProgramTreeItem item = grid.getTreeStore().findModelWithKey((String) context.getKey());
            return new ProgramCellToolTipLoaderConfig(this, item);
        }

        @Override
        protected boolean hasTooltip() {
            // Always true, so every name cell gets a tooltip.
            return true;
        }

    }

    /**
     * Holds the programs tab and every editor tab. editProgram and openProgramEditor search its
     * widgets to reuse an editor that is already open.
     */
    private final AbiTabPanel tabPanel = new AbiTabPanel();

    private final AbiTabItemConfig programsTabItemConfig;
    private final CompositeGrid<ProgramTreeItem> grid;
    private final ActionsList actions;
    private final ComboBox<RecordValue> nameFilter;
    private final CheckBox lockedFilter;
    private final CheckBox ownerLockedFilter;
    private final ToolBar actionsToolBar;
    /**
     * Compares isDirectory with a descending direction, which puts directories before programs:
     * Boolean.compare(true, false) is 1, and DESC reverses that. doSort and getSortState use this
     * exact instance to recognize the folder-first rule.
     */
    private final com.sencha.gxt.data.shared.Store.StoreSortInfo<ProgramTreeItem> dirsSortInfo = new com.sencha.gxt.data.shared.Store.StoreSortInfo<ProgramTreeItem>((p1, p2) -> Boolean.compare(p1.isDirectory(), p2.isDirectory()), SortDir.DESC);
    /**
     * Set whenever an editor tab is selected and never cleared, so it keeps pointing at the last
     * editor shown.
     */
    private SingleProgramEditor selectedProgramEditor;
    /**
     * False until the constructor's version-control check returns. Editors opened earlier receive
     * false, and the start-edit handler disables editing until then.
     */
    private boolean isEnabledVCS;

    public ProgramsView() {
        programsTabItemConfig = new AbiTabItemConfig("Программы", false);
        TabToolItem tabToolItem = new TabToolItem(TAB_TOOL_ITEM_UPDATE, AbiTools.RESOURCES.refreshSmall());
        tabToolItem.setTitle(TOOLS_CAPTION);
        // The refresh tool is disabled while another tab, such as an editor, is active.
        tabToolItem.setDisabledOnInactiveTab(true);

        programsTabItemConfig.setToolItems(Arrays.asList(tabToolItem));

        // Name filter, the two lock checkboxes and a search button that runs reloadGrid with the
        // current filter values.
        HorizontalLayoutContainer searchContainer = UI.containers().horizontal()
                                                      .add(nameFilter = createNameFilter(), -1, 1).margins(5)
                                                      .add(lockedFilter = new CheckBox("Только заблокированные"), -1, 1)
                                                      .add(ownerLockedFilter = new CheckBox("Только свои заблокированные"), -1, 1).margins(0)
                                                      .add(new TextButton("Поиск", e ->
                                                                reloadGrid()
                                                          ), -1, 1).build();
        lockedFilter.setValue(false);
        nameFilter.setWidth(480);

        searchContainer.setHeight("22px");

        // The commit action opens the version-control dialog; its toolbar is removed again when
        // version control is off.
        actions = UI.actions().action(ACTION_COMMIT, "Зафиксировать изменения", this::commit).buildActionsList();
        VerticalLayoutContainer programsContainer = UI.containers().vertical().margins(2)
                                                      .add(actionsToolBar = UI.toolbar().actions(actions).build())
                                                      .margins(2).add(searchContainer).margins(0)
                                                      .add(grid = createGrid(), 1.0, 1.0).build();
        tabPanel.add(programsContainer, programsTabItemConfig);
        tabPanel.addTabToolItemClickEventHandler(this::onTabToolItemClick);

        // Keyboard shortcuts for the toolbar actions are taken from events in the grid.
        actions.setKeyboardEventsTargets(grid);

        Menu gridContextMenu = new Menu();
        grid.setContextMenu(gridContextMenu);

        // Context-menu actions on the grid rows. Folder and move are hidden later when version
        // control is off.
        ActionsList gridActions = UI.actions()
                                    .action(ACTION_EDIT, "Открыть текст программы", this::edit)
                                    .create(this::create)
                                    .action(ACTION_ADD_FOLDER, "Добавить папку", this::addDirectory)
                                    .action(ACTION_MOVE, "Переместить в папку", this::moveToDirectory)
                                    .remove(this::remove)
                                    .buildActionsList();

        gridActions.addTo(gridContextMenu);

        // Selecting an editor tab re-checks that program's lock on each selection.
        tabPanel.addSelectionHandler(this::onTabSelection);

        initWidget(tabPanel);

        // The version-control flag arrives asynchronously. When it is on, drag-and-drop is
        // attached; when it is off, the lock filters, the commit toolbar and the folder and move
        // actions are removed, and both containers re-layout to close the gaps.
        ProgramsRest.$.isEnabledVCS().success(enabled -> {
            if (enabled) {
                //включаем дрэг н дроп
                new DNDHandler(grid.asTreeGrid());
            }
            else {
                lockedFilter.removeFromParent();
                ownerLockedFilter.removeFromParent();
                actionsToolBar.removeFromParent();
                gridActions.get(ACTION_ADD_FOLDER).setVisible(false);
                gridActions.get(ACTION_MOVE).setVisible(false);
                searchContainer.forceLayout();
                programsContainer.forceLayout();
            }
            // Stored only after the layout branch, so later editors and the start-edit handler see
            // the server's answer.
            isEnabledVCS = enabled;
        });

    }

    /**
     * получить полный путь до указанного элемента программ
     *
     * @return путь до элемента программ или пустая строка если item == null
     */
    public static String getItemPath(TreeStore<ProgramTreeItem> store, ProgramTreeItem item) {
        // Builds the path from the item up to the root, prepending each level's segment.
        // Directories contribute getOldDirName and programs contribute getName. For example,
        // program calc inside directory lib inside root directory src yields src/lib/calc.
        String path = "";
        while (item != null) {
            String name = item.isDirectory() ? item.getOldDirName() : item.getName();
            path = Strings.isNullOrEmpty(path) ? name : name + PATH_SEPARATOR + path;
            item = store.getParent(item);
        }
        return path;
    }

    /**
     * Reuses an open editor tab whose program id matches. Otherwise it loads the program over RPC
     * and opens it by header; a null result opens nothing.
     */
    public void editProgram(final int programId) {
        for (Widget tab : tabPanel) {
            if (tab instanceof SingleProgramEditor) {
                SingleProgramEditor editor = (SingleProgramEditor) tab;
                if (editor.getCurrentProgram().getId() == programId) {
                    tabPanel.setActiveWidget(editor);
                    return;
                }
            }
        }
        ProgramRpc.Async.getProgram(programId, new ClientAsyncCallback<Program>(this) {
            @Override
            protected void success(Program p) {
                if (p != null) {
                    openProgramEditor(p.getHeader());
                }
            }
        });
    }

    /**
     * Null until some editor tab has been selected.
     */
    public Integer getCurrentProgramId() {
        if (selectedProgramEditor != null) {
            return selectedProgramEditor.getCurrentProgram().getId();
        }
        return null;
    }

    /**
     * Only editor tabs are handled; selecting the programs tab leaves selectedProgramEditor
     * unchanged.
     */
    protected void onTabSelection(SelectionEvent<Widget> e) {
        if (e.getSelectedItem() instanceof SingleProgramEditor) {
            SingleProgramEditor editor = (SingleProgramEditor) e.getSelectedItem();
            onProgramEditorSelected(editor);
        }
    }

    /**
     * Single-item form that wraps the item in a list for the overload below.
     */
    private static void safeAddToStore(TreeGrid<ProgramTreeItem> grid, ProgramTreeItem parent, ProgramTreeItem item) {
        safeAddToStore(grid, parent, Arrays.asList(item));
    }

    /**
     * Inserts at the selected row's index among its siblings, capped at the number of children of
     * the parent, or 0 when nothing is selected. Under
     * a parent that is itself the selected row, the index is reset to 0 so the items become its
     * first children.
     */
    private static void safeAddToStore(TreeGrid<ProgramTreeItem> grid, ProgramTreeItem parent, List<ProgramTreeItem> item) {

        ProgramTreeItem selectedItem = grid.getSelectionModel().getSelectedItem();
        // Worked example: the selected row is at index 4 and the parent has 2 children, so
        // insertion happens at min(4, 2) = 2. At root level with 10 roots the same row gives index
        // 4. With no selection, indexOf is skipped and the index starts at 0.
        int index = selectedItem != null ? grid.getTreeStore().indexOf(selectedItem) : -1;
        if (index < 0) {
            index = 0;
        }
        if (parent == null) {
            index = Math.min(index, grid.getTreeStore().getRootCount());
            grid.getTreeStore().insert(index, item);
        }
        else {
            index = parent != selectedItem ? Math.min(index, grid.getTreeStore().getChildCount(parent)) : 0;
            grid.getTreeStore().insert(parent, index, item);
        }
    }

    /**
     * Lists the refused items' names one per line after the fixed explanation of likely lock
     * causes.
     */
    private static void showNotMovedItemsError(List<ProgramTreeItem> notMovedItems) {
        Application.getWorkspace().error(
                                               "Не удалось выполнить перемещение некоторых элементов.",
                                               "Причины: \n-программы могут быть заблокированы\n-папки могут содержать заблокированные программы:\n\n Список элементов которые не удалось переместить:\n" +
                                                       FluentIterable.from(notMovedItems).transform(ProgramTreeItem::getName).join(Joiner.on("\n")));
    }

    /**
     * Name filter combo whose store is keyed by record id and labelled by record text. Its entries
     * are refilled from the server on each focus.
     */
    private ComboBox<RecordValue> createNameFilter() {
        ListStore<RecordValue> store =
                new ListStore<RecordValue>(record -> record.getId()); // key provider
        ComboBox<RecordValue> filterField = new ComboBox<>(store, record -> record.getText(), new TriggerFieldDefaultAppearance());
        // Lets free text act as a value. Text with no matching entry is added to the store as a
        // record whose id and text are both the typed string, and is then looked up again, so
        // parse returns that new record.
        PropertyEditor<RecordValue> pe = new PropertyEditor<RecordValue>() {
            @Override
            public RecordValue parse(CharSequence text) throws ParseException {
                String sValue = text.toString();
                RecordValue rv = getByValue(text == null ? "" : sValue);
                if (rv == null) {
                    store.add(new RecordValue(sValue, sValue));
                }
                return getByValue(text == null ? "" : sValue);
            }

            @Override
            public String render(RecordValue object) {
                if (object == null) {
                    return "";
                }
                LabelProvider<? super RecordValue> provider = filterField.getLabelProvider();
                return provider == null ? object.toString() : provider.getLabel(object);
            }

            // Linear scan comparing each record's rendered label with the text; the first equal
            // label wins.
            protected RecordValue getByValue(String value) {
                for (int i = 0; i < store.size(); i++) {
                    RecordValue item = store.get(i);
                    String v = render(item);
                    if (v != null && v.equals(value)) {
                        return item;
                    }
                }
                return null;
            }
        };
        filterField.setPropertyEditor(pe);
        // Clicking the trigger lists all entries rather than only matches for the typed text.
        filterField.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        // Typed text is kept when parsing fails instead of being wiped.
        filterField.setClearValueOnParseError(false);
        filterField.setEmptyText("Поиск...");
        filterField.setFinishEditOnEnter(true);
        // Every focus clears the entries and reloads them from findPrograms with no filter.
        filterField.addFocusHandler(e -> refreshFilterFieldStore());
        // Choosing or entering a value reloads the grid straight away, without pressing the search
        // button.
        filterField.addValueChangeHandler(e -> reloadGrid());
        return filterField;
    }

    private void refreshFilterFieldStore() {
        nameFilter.getStore().clear();
        ProgramsRest.$.findPrograms(null).success(nameFilter.getStore()::addAll);
    }

    private void onProgramEditorSelected(SingleProgramEditor editor) {
        selectedProgramEditor = editor;
        if (editor.getCurrentProgram() != null) {
            // Asks the server for the current lock each time the tab is shown. A locked program
            // makes the editor read-only, and the tab title gains the lock owner's name.
            ProgramsRest.$.checkLock(editor.getCurrentProgram().getId()).mask(this).success(lockDto -> {
                editor.setReadOnly(lockDto.isLocked());
                TabItemConfig config = tabPanel.getConfig(editor);
                if (config != null) {
                    String newHeader = editor.getCurrentProgram().getName();
                    if (lockDto.isLocked()) {
                        newHeader += " (заблокирована " + lockDto.getLockUser() + ")";
                    }
                    config.setText(newHeader);
                    tabPanel.update(editor, config);
                }
            });
        }
    }

    /**
     * Builds the tree grid and its columns: the name column carries a trigger editor and the
     * tooltip cell, the lock column a checkbox, and the unlock date a masked date editor. It then
     * installs a view that keeps the folder-first sort in front of any column sort.
     */
    private CompositeGrid<ProgramTreeItem> createGrid() {

        Field<String> nameField;
        CheckBox lockBox;
        CompositeGrid<ProgramTreeItem> treeGrid = UI.<ProgramTreeItem>treeGrid(ProgramTreeItem.class)
                                                    .key(ProgramTreeItem::getId)
                                                    .column("ID", ProgramTreeItem::getProgramId, null, 40, null)
                                                    .column("Наименование", ProgramTreeItem::getName, ProgramTreeItem::setName, 450,
                                                            nameField = createProgramNameField()).cell(new NameToolTipCell()).treeColumn()
                                                    .column("Блокировка", ProgramTreeItem::isLocked,
                                                            ProgramTreeItem::setLocked, 80, lockBox = new CheckBox()).label(new BooleanLabelProvider())
                                                    .column("Пользователь", ProgramTreeItem::getLockUser, ProgramTreeItem::setLockUser, 180, null)
                                                    .dateColumn("Дата блокировки", ProgramTreeItem::getLockDate, 150, ClientFormats.DATE_TIME_SHORT_TEXT_FORMAT)
                                                    .column("Предполагаемое время разблокировки", ProgramTreeItem::getUnlockDate, ProgramTreeItem::setUnlockDate, 230
                                                            , createDateEditor()).cell(new DateCell(ClientFormats.DATE_TIME_SHORT_TEXT_FORMAT))
                                                    .textColumn("Комментарий", ProgramTreeItem::getNote, ProgramTreeItem::setNote, 450)
                                                    .hasChidren(p -> p.isDirectory()).iconProvider(model -> {
                            // Directories show the open or closed folder icon according to their
                            // current expanded state; programs show the file icon.
                            if (model.isDirectory()) {
                                return grid.asTreeGrid().isExpanded(model) ? grid.asTreeGrid()
                                                                                 .getTreeAppearance()
                                                                                 .openNodeIcon() : grid.asTreeGrid().getTreeAppearance().closeNodeIcon();
                            }
                            return StimateCommonResources.INSTANCE.cfsFile();
                        }).isLeaf(p -> !p.isDirectory()).rest(ProgramsRest.$, this::getItems).onSave(this::saveItem)
                                                    .selectFirstWhenLoaded().build();

        // View subclass that replaces local sorting so a header click never drops the folder-first
        // rule.
        TreeGridView<ProgramTreeItem> view =
                new TreeGridView<ProgramTreeItem>(treeGrid.asTreeGrid().getAppearance()) {
                    @Override
                    protected void doSort(int colIndex, SortDir sortDir) {
                        ColumnConfig<ProgramTreeItem, ?> column = cm.getColumn(colIndex);
                        if (!isRemoteSort()) {
                            // The store's sort list is rebuilt as the folder rule followed by the
                            // clicked column. Directories stay grouped on top and the column
                            // orders items within each group.
                            treeStore.clearSortInfo();
                            treeStore.getSortInfo().add(dirsSortInfo);
                            Store.StoreSortInfo<ProgramTreeItem> s =
                                    createStoreSortInfo(column, sortDir);
                            // if sortDir == null then reverse
                            if (sortDir == null && storeSortInfo != null && storeSortInfo.getValueProvider().getPath().equals(column.getValueProvider().getPath())) {
                                s.setDirection(storeSortInfo.getDirection() == SortDir.ASC ? SortDir.DESC : SortDir.ASC);
                            }
                            else if (sortDir == null) {
                                s.setDirection(SortDir.ASC);
                            }
                            // Outside production mode a column whose values are not Comparable is
                            // logged with its path before the exception is rethrown.
                            if (GWT.isProdMode()) {
                                treeStore.addSortInfo(s);
                            }
                            else {
                                try {
                                    treeStore.addSortInfo(s);
                                }
                                catch (java.lang.ClassCastException ex) {
                                    GWT.log("Column can't be sorted " + column.getValueProvider().getPath() + " is not Comparable. ", ex);
                                    throw ex;
                                }
                            }
                        }
                    }

                    @Override
                    public Store.StoreSortInfo<ProgramTreeItem> getSortState() {
                        Store.StoreSortInfo<ProgramTreeItem> result = null;
                        if (ds.getSortInfo().size() > 0) {
                            result = ds.getSortInfo().get(0);
                            if (result.equals(dirsSortInfo) && ds.getSortInfo().size() >= 2) {
                                result = ds.getSortInfo().get(1);
                            }
                        }
                        return result;
                    }
                };
        view.setViewConfig(new GridViewConfig<ProgramTreeItem>() {
            @Override
            public String getRowStyle(ProgramTreeItem model, int rowIndex) {
                // Locked items get the locked row class; everything else gets no extra class.
                if (model.isLocked()) {
                    return ProgramsViewResources.CSS.lockedItem();
                }
                return "";
            }

            @Override
            public String getColStyle(ProgramTreeItem model, ValueProvider<? super ProgramTreeItem, ?> valueProvider, int rowIndex, int colIndex) {
                return "";
            }
        });
        treeGrid.asTreeGrid().setView(view);
        // Runs before each cell edit and sets the enabled state of every editor except the name
        // field. With version control on, programs may edit all columns, the lock checkbox only
        // while unlocked, and directories nothing. With it off, every such editor is disabled.
        treeGrid.getEditing().addStartEditHandler(e -> {
            ProgramTreeItem item = treeGrid.getStore().get(e.getEditCell().getRow());
            for (ColumnConfig<ProgramTreeItem, ?> cc : treeGrid.getColumnModel().getColumns()) {
                IsField<Object> editor = treeGrid.getEditing().getEditor(cc);
                if (editor instanceof Field && !nameField.equals(editor)) {
                    Field<?> field = (Field<?>) editor;
                    if (isEnabledVCS) {
                        if (lockBox.equals(editor)) {
                            field.setEnabled(!item.isDirectory() && !item.isLocked());
                        }
                        else {
                            field.setEnabled(!item.isDirectory());
                        }
                    }
                    else {
                        field.setEnabled(false);
                    }
                }
            }
        });

        //folders should be always first in the list
        treeGrid.getTreeStore().addSortInfo(dirsSortInfo);
        // Initial order: the folder rule first, then names ascending, with a null name compared as
        // an empty string.
        treeGrid.getTreeStore().addSortInfo(new Store.StoreSortInfo<ProgramTreeItem>(
                                                                                           (p1, p2) -> Ordering.natural().compare(SafeUtils.safeGet(p1.getName(), ""), SafeUtils.safeGet(p2.getName(), "")),
                                                                                           SortDir.ASC));

        return treeGrid;
    }

    private DateField createDateEditor() {
        com.sencha.gxt.cell.core.client.form.DateCell cell = new com.sencha.gxt.cell.core.client.form.DateCell() {
            @Override
            public String getText(XElement parent) {
                String text = super.getText(parent);
                // Text equal to this placeholder, which has the same shape as the mask set below,
                // is treated as empty so an untouched field yields no date.
                if ("__.__.____ __:__".equals(text)) {
                    text = "";
                }
                return text;
            }
        };
        DateField editor = new DateField(cell, new DateTimePropertyEditor(ClientFormats.DATE_TIME_SHORT_TEXT_FORMAT));
        editor.setAllowBlank(true);
        editor.clear();
        // Validation runs 1000 ms after typing stops.
        editor.setValidationDelay(1000);
        // The mask plugin is looked up under its data key and created only when absent, so the
        // editor is never given a second mask.
        MaskedInput maskedInput = (MaskedInput) editor.getData("maskedInputPlugin");
        if (maskedInput == null) {
            maskedInput = new MaskedInput("##.##.#### ##:##");
            maskedInput.initPlugin(editor);
            editor.setData("maskedInputPlugin", maskedInput);
        }
        return editor;
    }

    private Future<List<ProgramTreeItem>> getItems(ProgramsRest rest, ProgramTreeItem parent) {
        // Children of parent are requested together with parent's path; null loads the root level.
        // The view is masked while the request runs.
        return rest.getItems(parent, getItemPath(parent), false).mask(this, "Загрузка программ...");
    }

    private Future<ProgramTreeItem> saveItem(ProgramsRest rest, ProgramTreeItem item) {
        // The item is saved together with its path in the current tree.
        return rest.save(item, getItemPath(item));
    }

    private String getItemPath(ProgramTreeItem item) {
        // Instance shortcut that always resolves paths against this grid's tree store.
        return getItemPath(grid.asTreeGrid().getTreeStore(), item);
    }

    /**
     * Walks the path from the root level one name at a time. Names are matched with getName, and a
     * segment that is not found makes the result null; otherwise the last match is returned.
     */
    private ProgramTreeItem findItemByPath(String path) {
        // Worked example: the path src/lib finds root src, then searches src's children for lib
        // and returns it, while src/x returns null at the second segment.
        ProgramTreeItem result = null;
        List<ProgramTreeItem> treeLevelItems = grid.asTreeGrid().getTreeStore().getRootItems();
        for (String name : path.split(PATH_SEPARATOR)) {
            ProgramTreeItem found = null;
            if (!Lists.isNullOrEmpty(treeLevelItems)) {
                for (ProgramTreeItem item : treeLevelItems) {
                    if (item.getName().equals(name)) {
                        found = item;
                        treeLevelItems = grid.asTreeGrid().getTreeStore().getChildren(item);
                        break;
                    }
                }
            }
            if (found == null) {
                return null;
            }
            result = found;
        }
        return result;
    }

    private void addDirectory() {
        ProgramTreeItem selected = grid.getSelectionModel().getSelectedItem();
        ProgramTreeItem parent;
        if (selected != null) {
            // A selected directory becomes the parent and a selected program's parent is used
            // instead; with no selection the folder is created at root level.
            parent = selected.isDirectory() ? selected : grid.getTreeStore().getParent(selected);
        }
        else {
            parent = null;
        }
        // The server creates the folder at the parent's path, and the returned item is inserted
        // next to the selection through safeAddToStore.
        ProgramsRest.$.createDirectory(getItemPath(parent)).mask(grid).success(p -> {
            safeAddToStore(grid.asTreeGrid(), parent, p);
        });
    }

    private void moveToDirectory() {
        // Selection is captured when the action runs, before the dialog opens, and is used when a
        // folder is picked.
        List<ProgramTreeItem> selectedItems = grid.getSelectionModel().getSelectedItems();
        if (!Lists.isNullOrEmpty(selectedItems)) {
            SelectProgramDirectoryDialog dialog = new SelectProgramDirectoryDialog();
            dialog.setSize("1000px", "800px");
            dialog.show();
            dialog.setHeadingText("Выберите папку для перемещения");
            dialog.setHideOnButtonClick(true);
            dialog.addSelectionHandler(e -> {
                MoveToDirectoryRequest request = new MoveToDirectoryRequest();
                List<ProgramTreeItem> programs = new ArrayList<ProgramTreeItem>();
                Map<String, ProgramTreeItem> dirsPaths = new HashMap<String, ProgramTreeItem>();
                // clearHierarchy drops items whose folder is also selected, so each subtree is
                // sent once, through its top directory's path.
                for (ProgramTreeItem item : clearHierarchy(selectedItems)) {
                    if (item.isDirectory()) {
                        dirsPaths.put(getItemPath(item), item);
                    }
                    else {
                        programs.add(item);
                    }
                }
                // The target path is built from the dialog's own directory tree store, not from
                // the grid.
                request.setTargetPath(getItemPath(dialog.getDirsTree().getStore(), e.getSelectedItem()));
                request.setSourcePrograms(programs);
                request.setSourceDirsPaths(dirsPaths);
                ProgramsRest.$.moveToDir(request).mask(grid).success(r -> {

                    if (!Lists.isNullOrEmpty(r.getNotMovedItems())) {
                        showNotMovedItemsError(r.getNotMovedItems());
                    }
                    if (!Lists.isNullOrEmpty(r.getMovedItems())) {
                        for (ProgramTreeItem programTreeItem : r.getMovedItems()) {
                            // Moved items are removed from their current places in the grid. They
                            // are added back only when findItemByPath locates the target in the
                            // grid's loaded tree; otherwise they stay out until the next reload.
                            ProgramTreeItem forRemove = grid.asTreeGrid().getTreeStore().findModelWithKey(programTreeItem.getId());
                            grid.asTreeGrid().getTreeStore().remove(forRemove);
                        }

                        ProgramTreeItem newParent = findItemByPath(request.getTargetPath());
                        if (newParent != null) {
                            grid.asTreeGrid().getTreeStore().add(newParent, r.getMovedItems());
                        }
                    }
                });
            });
        }
    }

    /**
     * удаляет элементы - префикс которых уже находится в списке
     *
     * @return отфильтрованный список
     */
    private List<ProgramTreeItem> clearHierarchy(List<ProgramTreeItem> items) {
        // Worked example: selecting directory A, program p inside A and program q elsewhere yields
        // [A, q]. p is dropped because walking up its parents reaches A, which is in the
        // selection. Null entries are dropped too. The loop runs backwards so removing index i
        // never shifts items not yet visited.
        List<ProgramTreeItem> result = new ArrayList<>(items);
        List<String> dirsIds = new ArrayList<>();
        for (ProgramTreeItem item : result) {
            if (item.isDirectory()) {
                dirsIds.add(item.getId());
            }
        }
        for (int i = result.size() - 1; i >= 0; i--) {
            ProgramTreeItem parent = result.get(i);
            if (parent != null) {
                do {
                    parent = grid.getTreeStore().getParent(parent);
                }
                while (parent != null && !dirsIds.contains(parent.getId()));
                if (parent != null) {
                    result.remove(i);
                }
            }
            else {
                result.remove(i);
            }
        }
        return result;
    }

    private void onTabToolItemClick(TabToolItemClickEvent e) {

        // Only the refresh tool item is handled; it reloads the tree with the current filters.
        switch (e.getTabToolItem().getId()) {
            case TAB_TOOL_ITEM_UPDATE:
                //load tree
                this.reloadGrid();
                break;
        }

    }

    private void create() {
        // A selection is required, unlike addDirectory. The parent is the selected directory or
        // the selected program's parent, and without a selection an information message is shown
        // instead.
        ProgramTreeItem selected = grid.getSelectionModel().getSelectedItem();
        if (selected != null) {
            ProgramTreeItem parent = selected.isDirectory() ? selected : grid.getTreeStore().getParent(selected);
            ProgramsRest.$.createProgram(getItemPath(parent)).mask(grid).success(p -> {
                safeAddToStore(grid.asTreeGrid(), parent, p);
            });
        }
        else {
            Application.getWorkspace().info("Информация", "Не выбрана родительская запись", null);
        }
    }

    private void remove() {
        ProgramTreeItem p = grid.getSelectionModel().getSelectedItem();
        if (p != null) {
            // The row leaves the store only after the server confirms the deletion; a failure
            // shows the exception's message.
            ProgramsRest.$.delete(p, getItemPath(p)).mask(grid).successEmpty(() -> grid.getTreeStore().remove(p))
                         .failure(t -> Application.getWorkspace().error(t.getMessage()));
        }
    }

    private void edit() {
        // A null selection or a directory opens nothing.
        openProgramEditor(grid.getSelectionModel().getSelectedItem());
    }

    @SuppressWarnings("unchecked")
    private Field<String> createProgramNameField() {
        // The trigger button uses the image set from ButtonFieldResources, which extends
        // TriggerFieldResources, so the cast holds.
        TriggerField<String> field = new TriggerField<String>(new TriggerFieldCell<String>(
                                                                                                 new TriggerFieldDefaultAppearance((TriggerFieldDefaultAppearance.TriggerFieldResources) GWT.<ButtonFieldResources>create(ButtonFieldResources.class)))) {
        };
        // Clicking the button in the name editor opens the selected row's program.
        field.addTriggerClickHandler(e -> openProgramEditor(grid.getSelectionModel()
                                                                .getSelectedItem()));
        return field;
    }

    private void openProgramEditor(ProgramTreeItem selectedItem) {
        if (selectedItem != null && !selectedItem.isDirectory()) {
            // Only programs are opened; the header is built from the row's program id and name.
            openProgramEditor(new ProgramHeader(selectedItem.getProgramId(), selectedItem.getName()));
        }
    }

    private void openProgramEditor(ProgramHeader p) {
        // An editor already showing the same program id is activated instead of opening a second
        // tab.
        for (Widget tab : tabPanel) {
            if (tab instanceof SingleProgramEditor) {
                SingleProgramEditor editor = (SingleProgramEditor) tab;
                if (editor.getCurrentProgram().getId() == p.getId()) {
                    tabPanel.setActiveWidget(editor);
                    return;
                }
            }
        }

        // A new editor receives the current version-control flag and gets a closable tab titled
        // with the program name.
        SingleProgramEditor programEditor = new SingleProgramEditor(isEnabledVCS);

        programEditor.setCurrentProgram(p);

        TabItemConfig config = new TabItemConfig(p.getName(), true);
        tabPanel.add(programEditor, config);
        tabPanel.setActiveWidget(programEditor);
    }

    private void commit() {
        // Shows the version-control view in a dialog without selection. Closing the dialog reloads
        // the tree so it reflects the committed state.
        ProgramsVCSView hgView = new ProgramsVCSView();
        AbiSelectDialog<List<ProgramTreeItem>> dialog = new AbiSelectDialog<List<ProgramTreeItem>>() {
            @Override
            protected List<ProgramTreeItem> getSelection() {
                return null;
            }
        };
        dialog.setSelectionEnabled(false);
        dialog.setWidget(hgView);
        int clientWidth = Window.getClientWidth();
        // The width is 80% of the window: a client width of 1000 gives 1000 - 200.0, so the size
        // string is 800.0px.
        dialog.setSize(clientWidth - clientWidth * 0.2 + "px", "800px");
        dialog.show();
        dialog.addDialogHideHandler(e -> reloadGrid());
    }

    private void reloadGrid() {
        // The store is emptied first. With no name and neither lock filter set, the grid's tree
        // loader reloads from the root; otherwise the server returns a filtered result.
        grid.getTreeStore().clear();
        ProgramFilter programFilter = new ProgramFilter();
        programFilter.setName(nameFilter.getValue() != null ? nameFilter.getValue().getText() : null);
        programFilter.setShowOnlyLocked(lockedFilter.getValue());
        programFilter.setShowOnlyOwnerLocked(ownerLockedFilter.getValue());
        if (Strings.isNullOrEmpty(programFilter.getName()) && !programFilter.isShowOnlyLocked() && !programFilter.isShowOnlyOwnerLocked()) {
            grid.asTreeGrid().getTreeLoader().load();
        }
        else {
            ProgramsRest.$.getFilteredItems(programFilter).success(r -> {
                // Cleared again inside the callback, so only this reply ends up in the store.
                grid.getTreeStore().clear();
                // Without hierarchy data the items are added flat at root level.
                if (Lists.isNullOrEmpty(r.getHierarchy())) {
                    grid.getTreeStore().add(r.getItems());
                }
                else {
                    TreeLoader<ProgramTreeItem> loader = grid.asTreeGrid().getTreeLoader();
                    // The loader is detached while the subtree is inserted and every node
                    // expanded, then put back, so these expansions do not go through the loader.
                    grid.asTreeGrid().setTreeLoader(null);
                    grid.getTreeStore().addSubTree(0, createTreeNodes(r));
                    for (ProgramTreeItem item : grid.getTreeStore().getAll()) {
                        grid.setExpanded(item, true);
                    }
                    grid.setTreeLoader(loader);
                }
            });
        }
    }

    /**
     * Groups the flat result by the hierarchy map, which links a child id to its parent id. A
     * missing or empty parent id makes the item a root. Example: items a, b, c with b and c
     * pointing to a give roots [a] and children a -> [b, c], in input order because the map is
     * linked.
     */
    private List<? extends TreeStore.TreeNode<? extends ProgramTreeItem>> createTreeNodes(ProgramsSubTree tree) {
        List<ProgramTreeItem> roots = new ArrayList<>();
        Map<ProgramTreeItem, List<ProgramTreeItem>> childrens = new LinkedHashMap<>();
        FastMap<ProgramTreeItem> map = new FastMap<>();
        for (ProgramTreeItem item : tree.getItems()) {
            map.put(item.getId(), item);
        }
        for (ProgramTreeItem item : tree.getItems()) {
            if (tree.getHierarchy() == null) {
                roots.add(item);
            }
            else {
                String parentId = tree.getHierarchy().get(item.getId());
                if (Strings.isNullOrEmpty(parentId)) {
                    roots.add(item);
                }
                else {
                    // A parent id naming an item that is not in the result makes this lookup
                    // return null. Its children are then grouped under a null key, which no root
                    // leads to.
                    ProgramTreeItem parent = map.get(parentId);
                    if (childrens.containsKey(parent)) {
                        List<ProgramTreeItem> childs = childrens.get(parent);
                        if (Lists.isNullOrEmpty(childs)) {
                            childs = new ArrayList<>();
                            childrens.replace(parent, childs);
                        }
                        childs.add(item);
                    }
                    else {
                        List<ProgramTreeItem> childs = new ArrayList<>();
                        childs.add(item);
                        childrens.put(parent, childs);
                    }
                }
            }
        }
        List<? extends TreeStore.TreeNode<ProgramTreeItem>> treeNodes = createTreeNodes(roots, childrens);
        return treeNodes;
    }

    /**
     * Wraps each root in a tree node whose children are built on demand. Every getChildren call
     * recurses into the same children map and creates fresh node objects; a root without children
     * returns an empty list.
     */
    private List<? extends TreeStore.TreeNode<ProgramTreeItem>> createTreeNodes(List<ProgramTreeItem> roots, Map<ProgramTreeItem, List<ProgramTreeItem>> childrensMap) {
        List<TreeStore.TreeNode<ProgramTreeItem>> treeNodes = new ArrayList<>();
        for (ProgramTreeItem root : roots) {
            TreeStore.TreeNode<ProgramTreeItem> treeNode = new TreeStore.TreeNode<ProgramTreeItem>() {
                @Override
                public ProgramTreeItem getData() {
                    return root;
                }

                @Override
                public List<? extends TreeStore.TreeNode<ProgramTreeItem>> getChildren() {
                    List<ProgramTreeItem> childrens = childrensMap.get(root);
                    if (!Lists.isNullOrEmpty(childrens)) {
                        return createTreeNodes(childrens, childrensMap);
                    }
                    else {
                        return Collections.emptyList();
                    }
                }
            };
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    public void openProgram(Program p) {
        // Always opens a new tab for the given full program without checking open tabs, unlike
        // openProgramEditor, and activates it.
        SingleProgramEditor programEditor = new SingleProgramEditor(isEnabledVCS);
        TabItemConfig config = new TabItemConfig(p.getHeader().getName(), true);
        tabPanel.add(programEditor, config);
        programEditor.setCurrentProgram(p);
        tabPanel.setActiveWidget(programEditor);
    }
}
