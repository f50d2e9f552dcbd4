/*
 * An editor panel for one group stored in the database. It has a form with code and name fields, a
 * tag list of roles, save and delete buttons, and a tab panel of permissions below it. setValue
 * fetches the full group with its dependencies over REST, and onDetailsLoaded keeps it in selected
 * and fills every widget. Saving, deleting, adding roles and removing roles all act on selected,
 * so they need a loaded group. A successful save fires AfterSaveEvent and a successful delete
 * fires AfterDeleteEvent, each carrying a GroupSummary built from the entity.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.TagsListView;
import ru.ralvotec.abi.data.model.Identified;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.GroupRepositoryRest;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.RoleRepositoryRest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.events.AfterDeleteEvent;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DbGroupEditor extends BaseGroupDetailsEditor {
    private TextField name;
    private TextField description;
    /**
     * Group now shown. Only onDetailsLoaded assigns it, and save changes it in place before
     * sending it.
     */
    private GroupEntity selected;
    private AbiTabPanel permissionsTabPanel;
    private TagsListView<RoleEntity> rolesSelector;
    private SystemPermissionsView systemPermissionsView;

    public DbGroupEditor() {
        // The widgets are created inside the builder chain and assigned to the fields as they go,
        // so the fields are set by the time initWidget returns.
        initWidget(
                UI.containers().dock()
                        .top("Параметры", UI.form()
                                .field("Код", name = new TextField())
                                .field("Наименование", description = new TextField())
                                .widget("Роли", rolesSelector = createRolesSelector())
                                .saveButton(this::save)
                                .button("Удалить", this::delete)
                                .build(), 150)
                        .center("Разрешения", createPermissionsView())
                        .build()
        );
    }

    @Override
    public String getDescription() {
        return "БД";
    }

    @Override
    public void setValue(GroupSummary role) {
        // The summary carries its id as a string, which is converted to an integer for the lookup.
        // The widgets keep the previous group's values until the asynchronous reply reaches
        // onDetailsLoaded.
        GroupRepositoryRest.$.findOneWithDependencies(SafeUtils.toInteger(role.getId()))
                .success(this::onDetailsLoaded);
    }

    @Override
    public void removeGroup() {
        // Fails fast when no group has been loaded. The actual removal still waits for the user's
        // confirmation inside delete.
        Preconditions.checkState(selected != null, "Group canbot be null");
        delete();
    }


    private AbiTabPanel createPermissionsView() {
        permissionsTabPanel = new AbiTabPanel();

        systemPermissionsView = new SystemPermissionsView();
        permissionsTabPanel.add(systemPermissionsView, "Система");

        return permissionsTabPanel;
    }


    private TagsListView<RoleEntity> createRolesSelector() {
        rolesSelector = new TagsListView<>(
                new ListStore<RoleEntity>(new ModelKeyProvider<RoleEntity>() {
                    @Override
                    public String getKey(RoleEntity item) {
                        return item.getId().toString();
                    }
                }),
                RoleEntity::getDescription
        );

        // The tag list calls selectRole when the user adds roles and unassignRole when a tag is
        // removed.
        rolesSelector.setSelectConsumer(this::selectRole);
        rolesSelector.setRemoveConsumer(this::unassignRole);

        return rolesSelector;
    }

    /**
     * Sends a one-element id list to the server. The callback that drops the tag runs only on
     * success, so a failed call leaves the tag shown.
     */
    private void unassignRole(RoleEntity role, Consumer<RoleEntity> callback) {
        GroupRepositoryRest.$.removeRoles(selected.getId(), Arrays.asList(role.getId()))
                .success(r -> callback.accept(role));
    }

    private void selectRole(Consumer<List<RoleEntity>> consumer) {
        // Dialog over the role repository. It can also open RoleEditor on a new role prefilled
        // with name "role" and a default description.
        AbstractSelectDialog.<RoleEntity>create()
                .title("Выберите роль для группы")
                .addButtonTitle("Создать новую роль...")
                .editor(RoleEditor::new)
                .label(RoleEntity::getDescription)
                .newModelInstance(() -> {
                    RoleEntity result = new RoleEntity();
                    result.setName("role");
                    result.setDescription("Новая роль");
                    return result;
                })
                .rest(RoleRepositoryRest.$)
                .onSelect(event -> GroupRepositoryRest.$.addRoles(selected.getId(), FluentIterable.from(event.getSelectedItem()).transform(Identified::getId).toList())
                        .success(r -> {
                            // Replaces the roles held by selected with just the items picked in
                            // this dialog, then hands the same items to the tag list.
                            selected.setRoles(event.getSelectedItem());
                            consumer.accept(event.getSelectedItem());
                        })
                )
                .show();
    }

    private void save() {
        // Only the two text fields are copied in, because roles change through the separate
        // addRoles and removeRoles calls.
        selected.setName(name.getValue());
        selected.setDescription(description.getValue());

        // The event's summary is built from the entity the server returns, not from the local
        // copy.
        GroupRepositoryRest.$.save(selected)
                .success(r -> AfterSaveEvent.fire(DbGroupEditor.this, toGroupSummary(r))
                );
    }

    private GroupSummary toGroupSummary(GroupEntity group) {
        // The summary uses the numeric id as a string, the description as its label, and the
        // constant "db" as the third argument.
        return new GroupSummary(group.getId().toString(), group.getDescription(), "db");
    }

    private void delete() {
        // The REST delete runs only after the user confirms. The event summary comes from
        // selected, since the reply is not used.
        Application.getWorkspace().confirm("Удаление", "Вы действительно хотите удалить выбранную группу?",
                () -> GroupRepositoryRest.$.delete(selected.getId())
                        .success(r -> AfterDeleteEvent.fire(DbGroupEditor.this, toGroupSummary(selected)))
        );

    }


    private void onDetailsLoaded(GroupEntity principal) {
        selected = principal;

        name.setValue(principal.getName());
        description.setValue(principal.getDescription());

        // Clearing first stops roles of the previously shown group from staying in the list.
        rolesSelector.getStore().clear();
        rolesSelector.getStore().addAll(principal.getRoles());

        // The permissions view gets the same entity instance that the form edits.
        systemPermissionsView.setModel(principal);
    }
}
