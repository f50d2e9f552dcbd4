/*
 * Edits a principal's view permissions on navigation items. A tree on the left lists the
 * navigation items that require view permission, each carrying a single view permission. The
 * editor on the right shows the selected item's permission as a two-state box. onLoad builds the
 * tree and creates the code set once, and setPermissions relies on that set. setPrincipalId names
 * whose permissions are edited, and setPermissions marks which ones are granted. Each toggle in
 * the editor is sent to the server at once as a grant or a revoke for that principal.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;

class NavigationPermissionsView extends Composite implements HasValueChangeHandlers<SecuredObjectPermission> {

    private static final SecurityRest rest = SecurityRest.$;
    private PermissionsEditor permissionsEditor;
    /**
     * Qualified codes of the granted permissions, created in onLoad and refilled by
     * setPermissions.
     */
    private Set<String> permissions;
    private Tree<SecuredObject, String> tree;
    private boolean loaded;
    protected SecuredObject selected;
    /**
     * Snapshot of the selected object's permission states, taken at the moment it is selected.
     */
    protected ImmutableList<StateBoxState> oldStates;
    private Integer principalId;


    NavigationPermissionsView() {
        initWidget(
                UI.containers().dock()

                        .left("Объекты", tree = UI.tree(SecuredObject.class)
                                .key(SecuredObject::getId)
                                .label(SecuredObject::getName)
                                .onSelected((SecuredObject so) -> {
                                    // Selecting a node loads its permissions into the editor and
                                    // records their states in oldStates.
                                    this.selected = so;
                                    PermissionsEditorModel value = new PermissionsEditorModel(this.selected.getPermissions());
                                    permissionsEditor.driver().edit(value);
                                    oldStates = FluentIterable.from(value.getAll()).transform(SecuredObjectPermission::getState).toList();
                                })
                                .build(), 300)
                        .center("Разрешения", permissionsEditor = new PermissionsEditor(Arrays.asList(StateBoxState.Unchecked, StateBoxState.Checked)))

                        .build()
        );
        permissionsEditor.addValueChangeHandler(this::onPermissionChanged);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<SecuredObjectPermission> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Rebuilds the granted-code set and sets each tree permission to Checked when its qualified
     * code is in the set, Unchecked otherwise. For example, with the set holding only the code of
     * one item's view permission, that item becomes Checked and every other becomes Unchecked. The
     * selected node, if any, is then reloaded into the editor so it shows the new states.
     */
    public void setPermissions(Set<PermissionAssociationEntity> permissions) {
        this.permissions.clear();
        this.permissions.addAll(FluentIterable.from(permissions).transform(PermissionAssociationEntity::getCode).toList());
        for (SecuredObject securedObject : tree.getStore().getAll()) {
            for (SecuredObjectPermission permission : securedObject.getPermissions()) {
                if (this.permissions.contains(permission.getQualifiedCode()))
                    permission.setState(StateBoxState.Checked);
                else
                    permission.setState(StateBoxState.Unchecked);
            }
        }

        SecuredObject selectedItem = tree.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            permissionsEditor.driver().edit(new PermissionsEditorModel(selectedItem.getPermissions()));
        }
    }

    public void setPrincipalId(Integer principalId) {
        this.principalId = principalId;
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // A widget can be attached more than once; the flag keeps the tree from being filled
        // twice.
        if (loaded)
            return;
        loaded = true;
        permissions = new HashSet<>();

        NavigationModel navigation = Application.getWorkspace().getNavigation();
        navigation.visitTree(item -> {
            // Items that do not require view permission are skipped and get no node.
            if (!item.isViewPermissionRequired())
                return;
            if (item.getParent().getId() == null)
                tree.getStore().add(
                        createSecuredObject(item)
                );
            else {
                // Parent nodes are found by the same "nav" plus id key that createSecuredObject
                // assigns; an item whose parent has no node at that moment is not added.
                SecuredObject parent = tree.getStore().findModelWithKey("nav" + item.getParent().getId());
                if (parent != null)
                    tree.getStore().add(
                            parent,
                            createSecuredObject(item)
                    );
            }

        });
    }

    /**
     * Wraps a navigation item as a tree node keyed "nav" plus its id, with one permission:
     * operation view on resource class nav, with the item's id as resource id.
     */
    private SecuredObject createSecuredObject(NavigationItem item) {
        SecuredObject object = new SecuredObject();
        object.setId("nav" + item.getId());
        object.setName(item.getTitle());
        List<SecuredObjectPermission> availablePermissions = new ArrayList<>();
        SecuredObjectPermission p = new SecuredObjectPermission();
        p.setOperation("view");
        p.setResourceClass("nav");
        p.setResourceId(item.getId());
        p.setDescription("Доступ разрешен");
        availablePermissions.add(p);
        object.setPermissions(availablePermissions);
        return object;
    }

    /**
     * Unchecked or Unknown revokes the permission for the principal, and any other state grants
     * it, with the reject flag true only for Reject. With the two states this view offers,
     * toggling to Checked grants and toggling to Unchecked revokes.
     */
    private void onPermissionChanged(ValueChangeEvent<SecuredObjectPermission> e) {
        permissionsEditor.driver().flush().getAll();
        SecuredObjectPermission securedObject = e.getValue();

        if (securedObject.getState() == StateBoxState.Unchecked || securedObject.getState() == StateBoxState.Unknown) {
            rest.revokePrincipalPermission(ensurePrincipalId(), securedObject.getResourceClass(), securedObject.getOperation(),  securedObject.getResourceId());
        } else
            rest.setPrincipalPermission(
                    ensurePrincipalId(),
                    securedObject.getResourceClass(), securedObject.getOperation(),
                    securedObject.getResourceId(), securedObject.getState() == StateBoxState.Reject);
    }

    /**
     * Fails with IllegalStateException before any server call when setPrincipalId has not supplied
     * an id.
     */
    private Integer ensurePrincipalId() {
        Preconditions.checkState(principalId != null, "Идентификатор принципала должен быть задан");
        return principalId;
    }
}
