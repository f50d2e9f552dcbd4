/*
 * Organization reference-book screen that extends the generic reference-book view with group
 * moves, a jump to the main organization and a toolbar menu opening the merge dialogs. The inner
 * record view marks records for moving by collecting their ids in the outer moveRecordIds set and
 * shows a marker icon on those rows. It then sends one move request for the whole set and clears
 * it. Two actions ask the server for a group, set selectAfterLoadMasterId and load that group in
 * the groups panel so the record is selected after loading. A link under the groups panel runs the
 * main-organization action through the record context's action list.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionLink;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.RefBookRpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class OrganizationRefBooksView extends RefBooksView {

    /**
     * Record grid view whose menu and enablement rules are built around moving organizations
     * between groups.
     */
    private class OrganizationRefBookView extends RefBookView<RefBookMetadata> {

        private static final String MOVE_MENUITEM_TEXT = "Перенести в группу";
        private static final String SHOW_GEN_ORG_MENUITEM_TEXT = "Показать основную организацию";
        private static final String MARK_FOR_MOVE_IN_GROUP = "markForMoveInGroup";
        private static final String MOVE_IN_GROUP = "moveInGroup";
        private static final String SHOW_IN_GROUP = "showInGroup";
        /**
         * onMainOrgClicked looks this action up by the literal "showGenOrg", so the two strings
         * must stay equal.
         */
        private static final String SHOW_GENERAL_ORG = "showGenOrg";

        /**
         * Set as a side effect of createRpcRequestBuilder; the move and group-lookup actions use
         * it, so they depend on that method having run first.
         */
        private RefBookRpcRequestBuilder<StimateRuntimeContext> requestBuilder;

        OrganizationRefBookView(RefBookView.RefBookSettings<RefBookMetadata> settings) {
            super(settings);
        }

        @Override
        protected RecordSetContext<RefBookMetadata> createRecordSetContext() {
            RecordSetContext<RefBookMetadata> context = super.createRecordSetContext();
            // The default checker is captured before it is replaced, because reading it from the
            // context inside isEditable would return this new checker and recurse without end.
            RecordSetView.EditCellChecker defaultChecker = context.getEditCellChecker();
            context.setEditCellChecker(new RecordSetView.EditCellChecker() {
                @Override
                public boolean isEditable(Record record, ColumnMetadata metadata) {
                    // ContragentTypes cells are editable on every record; all other columns keep
                    // the default rule.
                    if ("ContragentTypes".equals(metadata.getFieldName())) {
                        return true;
                    }
                    return defaultChecker.isEditable(record, metadata);
                }
            });
            return context;
        }

        @Override
        protected List<String> additionalIcons(Record record) {
            // Marked rows get icon "14", the same icon the mark action uses; null adds no extra
            // icon.
            return moveRecordIds.contains(record.getRecordId()) ? Collections.singletonList("14") : null;
        }

        @Override
        protected ActionsList createActions() {
            return ActionsBuilder.create()
                    .action(MARK_FOR_MOVE_IN_GROUP, (Runnable) () -> {
                        // Selected ids are added to the set, so marking a record twice has no
                        // effect; the grid refresh redraws the rows so additionalIcons shows the
                        // marker.
                        List<Record> selected = recordSetControl.getSelectedItems();
                        if (selected != null && !selected.isEmpty()) {
                            for (Record r : selected) {
                                moveRecordIds.add(r.getRecordId());
                            }
                            gridRecordSetView.refresh();
                        }
                    })
                    .hint("Отметить для перемещения в группу")
                    .icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("14")))
                    .action(MOVE_IN_GROUP, (Runnable) () -> {
                        // All marked ids are moved in one request, followed by a refresh request;
                        // the set is then emptied, which also disables this action at the next
                        // updateActions.
                        recordSetControl.executeAndRefresh("Обработка запроса...", moveRecordIds.toArray(new String[0]),
                                requestBuilder.createMoveRequest(moveRecordIds, true),
                                requestBuilder.createRefreshRequest());
                        moveRecordIds.clear();
                    })
                    .hint("Перенести в группу")
                    .icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("76")))
                    .action(SHOW_IN_GROUP, (Runnable) () -> {
                        // Assumes a selected record; updateActions enables this action only when
                        // one exists.
                        String recordId = recordSetControl.getSelectedItem().getRecordId();
                        // The server returns the record's group id from the "NodeID" attribute; a
                        // null result leaves the view unchanged.
                        StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("NodeID",
                                requestBuilder.createGetGroupByIdRequest(recordId),
                                new BaseAsyncCallback<String>() {
                                    @Override
                                    protected void success(String result) {
                                        if (result != null) {
                                            // The record selected when the lookup was sent is
                                            // the one reselected after the group loads.
                                            selectAfterLoadMasterId = recordId;
                                            groupsPanel.loadAndSelect(result);
                                        }
                                    }
                                });
                    })
                    .hint("Показать в группе")
                    .action(SHOW_GENERAL_ORG, new Runnable() {
                        @Override
                        public void run() {
                            // GetMainOrg returns the main organization's "ID" and "GroupID"; both
                            // must be present before the group is loaded and the organization is
                            // reselected in it.
                            StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{
                                            new RpcRequest(module, "GetMainOrg")},
                                    null,
                                    new ClientAsyncCallback<HashMap<String, String>>() {
                                        @Override
                                        protected void success(HashMap<String, String> result) {
                                            String objRef = result.get("ID");
                                            String groupID = result.get("GroupID");
                                            if (groupID != null && objRef != null) {
                                                selectAfterLoadMasterId = objRef;
                                                groupsPanel.loadAndSelect(groupID);
                                            }
                                        }
                                    });
                        }
                    })
                    .hint("Показать основную организацию")
                    .buildActionsList();
        }

        @Override
        protected LoadableAbiMenu createMenu(ActionsList actions, LoadableAbiMenu.MenuLoader loader) {
            createActions();
            LoadableAbiMenu menu = new LoadableAbiMenu();
            menu.setInsertPosition(3);
            menu.setCheckSeparator(false);
            if (loader != null) {
                menu.setLoader(loader);
            }

            actions.get(SHOW_IN_GROUP).addTo(menu);
            actions.get(MARK_FOR_MOVE_IN_GROUP).addTo(menu);
            actions.get(MOVE_IN_GROUP).addTo(menu);
            menu.add(new SeparatorMenuItem());
            actions.get(SHOW_GENERAL_ORG).addTo(menu);
            return menu;
        }

        @Override
        protected LoadableAbiMenu.MenuLoader createMenuLoader(boolean forceStartSeparator) {
            // The caller's flag is ignored and a start separator is always requested.
            return super.createMenuLoader(true);
        }

        @Override
        protected RefBookRpcRequestBuilder<StimateRuntimeContext> createRpcRequestBuilder() {
            // Returns the builder and also keeps it in requestBuilder for the actions; it targets
            // "HandleTable" in this module.
            return requestBuilder = new RefBookRpcRequestBuilder<StimateRuntimeContext>(module, "HandleTable", runtimeContext);
        }

        @Override
        protected void updateActions(ActionsList actions) {
            // Mark needs an editable book and a selected row, move needs an editable book and at
            // least one marked id, show-in-group needs a selected row, and the main-organization
            // action is always enabled.
            Record active = recordSetControl.getSelectedItem();
            boolean notNull = active != null;
            boolean editable = recordSetContext.isEditable();
            actions.get(MARK_FOR_MOVE_IN_GROUP).setEnabled(editable && notNull);
            actions.get(MOVE_IN_GROUP).setEnabled(editable && !moveRecordIds.isEmpty());
            // The hint names the target group only when ids are marked and a group is selected,
            // for example Перенести в группу "Клиенты"; otherwise it is the bare text.
            actions.get(MOVE_IN_GROUP).setHint(
                    MOVE_MENUITEM_TEXT + (moveRecordIds.isEmpty() || groupsPanel.getSelectedItemName() == null ?
                            "" :
                            " \"" + groupsPanel.getSelectedItemName() + "\""));
            actions.get(SHOW_IN_GROUP).setEnabled(notNull);
            actions.get(SHOW_GENERAL_ORG).setEnabled(true);
        }
    }

    /**
     * Ids of records marked for moving, owned by the outer view and shared with its record view;
     * filled by the mark action and cleared after each move.
     */
    private final HashSet<String> moveRecordIds = new HashSet<>();

    public OrganizationRefBooksView(String siteItemId, String module, String objType, String sectionId) {
        super(siteItemId, module, objType, sectionId);
        westLayoutContainer.getBody().getStyle().setBackgroundColor(AbiCommonResources.CSS.bgColor());
    }

    @Override
    protected RefBookView<RefBookMetadata> createRefBookView(RefBookView.RefBookSettings<RefBookMetadata> settings) {
        return new OrganizationRefBookView(settings);
    }

    @Override
    protected void fillToolBar(ToolBar toolBar) {
        super.fillToolBar(toolBar);

        // A single toolbar button whose drop-down lists the three merge kinds; each item's
        // "action" data selects the dialog in onOrganizationMerge.
        TextButton mergeOrgsButton = new TextButton();
        mergeOrgsButton.setIcon(StimateIconsHelper.getImageResource(16, 16, 135));
        AbiMenu orgsMenu = new AbiMenu();
        orgsMenu.addSelectionHandler(this::onOrganizationMerge);
        MenuItem menuItem = new MenuItem("Объединить организации");
        menuItem.setData("action", "mergeOrgs");
        ClientSecurity security = ClientSecurity.get();
        // Organization and bank merges require the delete permission for 2310, and account merges
        // the one for 2320, the same number the accounts dialog passes to its base class.
        menuItem.setEnabled(security.hasPermissions(StimatePermissions.delete(String.valueOf(2310))));
        orgsMenu.add(menuItem);
        menuItem = new MenuItem("Объединить банки");
        menuItem.setData("action", "mergeBanks");
        menuItem.setEnabled(security.hasPermissions(StimatePermissions.delete(String.valueOf(2310))));
        orgsMenu.add(menuItem);
        menuItem = new MenuItem("Объединить счета");
        menuItem.setData("action", "mergeAccounts");
        menuItem.setEnabled(security.hasPermissions(StimatePermissions.delete(String.valueOf(2320))));
        orgsMenu.add(menuItem);
        mergeOrgsButton.setMenu(orgsMenu);
        toolBar.add(mergeOrgsButton);
    }

    @Override
    protected void rebuildGroupsPanel() {
        // With object groups, the panel fills the west container and a 30-pixel-high
        // main-organization link sits under it; without groups, the panel view is set to null.
        if (groupsPanel.hasObjectGroups()) {
            westLayoutContainer.addContentPanel(groupsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
            westLayoutContainer.getContainer().add(new ActionLink("Основная организация", e -> onMainOrgClicked(e)), new VerticalLayoutContainer.VerticalLayoutData(1, 30));
        } else {
            masterDetailsPanel.setPanelView(null);
        }
    }

    private void onMainOrgClicked(ClickEvent e) {
        ActionsList actions = refBookView.getRecordSetContext().getActions();
        // Runs the same command as the SHOW_GENERAL_ORG menu item, found by its key, and passes
        // null as the command argument.
        actions.get("showGenOrg").getCommand().execute(null);
    }

    private void onOrganizationMerge(SelectionEvent<Item> e) {
        Item selectedItem = e.getSelectedItem();
        // A new dialog is created and shown for each pick; an action value not listed here is
        // ignored.
        switch ((String) selectedItem.getData("action")) {
            case "mergeOrgs":
                new OrganizationsJoinOrganizationsDialog().show();
                break;
            case "mergeBanks":
                new OrganizationsJoinBanksDialog().show();
                break;
            case "mergeAccounts":
                new OrganizationsJoinAccountsDialog().show();
                break;
        }
    }
}
