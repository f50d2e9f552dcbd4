/*
 * Presents user groups as a master-detail screen. A grid on the left loads group summaries through
 * SecurityRest.getGroups. The area on the right is a card container holding one details editor per
 * security provider type. Selecting a row picks, or lazily creates, the editor for that group's
 * type and shows it, and that editor's save and delete events flow back into the grid's store. New
 * groups are made in a dialog, then added to the grid and selected on save. Activation reloads the
 * grid, and deactivation forgets the active editor, so the remove action does nothing until a row
 * is selected again.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.gwt.client.events.AfterDeleteEvent;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

@SiteItem(value = "groups", title = "Группы", parentId = "security", permissions = "groups:r")
public class GroupsView extends Composite implements IsComponent.IsActivationAware {

    /**
     * Grid whose store is keyed by GroupSummary id, so the update and remove calls in the save and
     * delete handlers find their rows by id.
     */
    private final CompositeGrid<GroupSummary> groups;
    private final CardLayoutContainer detailsContainer;
    private final static class GroupCell extends AbstractCell<GroupSummary> {

        private GroupCell() {
            super();
        }

        /**
         * Draws the icon of the provider registered for the group's type, when it has one,
         * followed by the escaped group name; a null name renders as empty text instead of
         * failing.
         */
        @Override
        public void render(Cell.Context context, GroupSummary value, SafeHtmlBuilder sb) {
            SecurityClientExtension providerInfo = ServicesRegistry.get(Extensions.class).group(SecurityClientExtensions.class).getSecurityProvider(value.getType());
            if (providerInfo.getIcon()!=null) // render provider icon
                sb.append(SafeHtmlUtils.fromTrustedString(IconHelper.getHTML(providerInfo.getIcon())));
            sb.appendEscaped(value.getName() == null ? "" : value.getName());
        }
    }


    public GroupsView() {
        AbiBorderLayoutContainer container = UI.containers().dock()
                .left("Группы",
                        UI.containers().vertical()
                                .add(UI.toolbar()
                                                .actions(UI.actions().create(this::create).removeNoConfirm(this::remove).build())
                                        , 1, 30)
                                .add(groups = UI.grid(GroupSummary.class)
                                                .key(GroupSummary::getId)
                                                .identityColumn("Наименование", 100)
                                                .cell(new GroupCell())
                                                .rest(SecurityRest.$, SecurityRest::getGroups)
                                                .onSelected(this::onSelected)
                                                .build()
                                        , 1, 1)
                                .build()
                        , 400)
                .center(detailsContainer = new CardLayoutContainer())
                .build();
        initWidget(container);
    }

    /**
     * The dialog closes itself on the save event, and onAfterSave, registered before the dialog is
     * shown, puts the new group into the grid.
     */
    private void create() {
        GroupCreateView createView = new GroupCreateView();
        createView.addAfterSaveHandler(this::onAfterSave);
        UI.decorate(createView).dialog()
                .closeOn(AfterSaveEvent.TYPE)
                .show();
    }

    /**
     * Removal is delegated to whichever editor is showing; that editor reports the result through
     * an AfterDeleteEvent, which is handled by delete.
     */
    private void remove() {
        if (activeEditor == null)
            return;
        activeEditor.removeGroup();
    }


    /**
     * Replaces the grid row that has the saved group's id, so edits made in the details editor
     * show up in the list.
     */
    private void save(AfterSaveEvent<GroupSummary> e) {
        groups.getStore().update(e.getItem());
    }

    /**
     * Selecting the new row goes through the grid's selection handler, onSelected, so the matching
     * editor opens on the new group.
     */
    private void onAfterSave(AfterSaveEvent<GroupSummary> e) {
        groups.getStore().add(e.getItem());
        groups.getSelectionModel().setSelection(Arrays.asList(e.getItem()));
    }

    /**
     * After removal the first remaining row is selected, so the details panel moves to another
     * group instead of still showing the deleted one.
     */
    private void delete(AfterDeleteEvent<GroupSummary> e) {
        groups.getStore().remove(e.getItem());
        groups.getSelectionModel().select(0, false);
    }

    /**
     * One editor per group type, created on first use and reused afterwards; its save and delete
     * handlers are attached only at creation, so they are never registered twice.
     */
    private final Map<String, GroupDetailsEditor> editors = new HashMap<>();
    private GroupDetailsEditor activeEditor;

    private void onSelected(GroupSummary role) {
        GroupDetailsEditor editor = editors.get(role.getType());
        if (editor == null) {
            List<GroupDetailsEditor> registered = ServicesRegistry.get(Extensions.class).group(SecurityClientExtensions.class).getGroupDetailsEditors(role);
            // Exactly one editor must be registered for the type. More than one fails here, and
            // none fails on the next check, each with an IllegalStateException.
            Preconditions.checkState(registered.size() <= 1, "Зарегистрирвоано более одного редактора группы пользователей для провайдера безопасности с типом [" + role.getType() + "]");
            Preconditions.checkState(!registered.isEmpty(), "Не найден редактора группы пользователей для провайдера безопасности с типом [" + role.getType() + "]");
            editor = registered.get(0);
            editors.put(role.getType(), editor);
            editor.addAfterSaveHandler(this::save);
            editor.addAfterDeleteHandler(this::delete);
            detailsContainer.add(editor);

            // Layout is forced in a deferred command, after the current event finishes, so the
            // newly added card gets sized.
            Scheduler.get().scheduleDeferred(() ->
                            detailsContainer.forceLayout()
            );
        }
        // The card is switched only when needed, for example not when two groups of the same type
        // are selected one after the other.
        if (detailsContainer.getActiveWidget() != editor)
            detailsContainer.setActiveWidget(editor);

        // The editor gets the selected group before it becomes the editor that remove acts on.
        editor.setValue(role);
        activeEditor = editor;
    }


    @Override
    public void onActivated(SiteHost siteHost) {
        // Each activation reloads the groups from the server.
        groups.getGrid().getLoader().load();
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {
        this.activeEditor = null;
    }
}
