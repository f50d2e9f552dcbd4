/*
 * Edits one user's access bits on individual security objects. A tree of objects loaded from
 * StimateSecurityRest sits on the left, and a PermissionsEditor in the centre shows four rows: add
 * 1, delete 4, change 2, read 8. Selecting a node fetches the user's rights integer for it and
 * checks the matching rows. Each change combines the checked rows into one integer and sends it at
 * once. Both handlers read "stimate.id" from the user stored by edit, so edit must come first.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.gwt.event.logical.shared.ValueChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.views.PermissionsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.PermissionsEditorModel;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserPermissionsEditor;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.modules.stimate.security.model.SecurityObjectTreeItem;
import ru.ralvotec.abi.modules.stimate.security.model.SecurityObjectType;
import ru.ralvotec.common.shared.util.Bits;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Writes rights straight to the server instead of buffering them for flushValue.
 */
public class StimateUserPermissionsEditor extends CompositeLayout implements UserPermissionsEditor {

    private PermissionsEditor permissionsEditor;
    private WorkspaceUserDetails userDetails;
    /**
     * The last node selected in the tree. While it is null, permission changes are ignored.
     */
    private SecurityObjectTreeItem currentSecurityObject;

    public StimateUserPermissionsEditor() {
        AbiBorderLayoutContainer container = UI.containers().dock()
                .left("Объекты",
                        UI.<SecurityObjectTreeItem>tree()
                                .key(SecurityObjectTreeItem::getId)
                                .label(e -> e.getName())
                                .rest(StimateSecurityRest.$, StimateSecurityRest::getSecurityObjects)
                                .hasChidren(this::hasChildren)
                                .onSelected(this::onTreeItemSelected)
                                .build(), 300.0)
                .center("Права доступа", permissionsEditor = new PermissionsEditor(Arrays.asList(StateBoxState.Unchecked, StateBoxState.Checked)))
                .build();
        // Registered after the builder has assigned permissionsEditor, so the field is set by this
        // point.
        permissionsEditor.addValueChangeHandler(this::onPermissionsChanged);
        initWidget(container);
    }

    private void onPermissionsChanged(ValueChangeEvent<SecuredObjectPermission> e) {
        if (currentSecurityObject == null) return;
        int id = SafeUtils.toInteger(userDetails.getAttribute("stimate.id"));
        int rights = 0;
        // Each row's operation string holds its bit. For example, add and read checked gives 1 | 8
        // = 9.
        List<SecuredObjectPermission> permissions = permissionsEditor.driver().flush().getAll();
        for (SecuredObjectPermission p : permissions) {
            if (p.getState() == StateBoxState.Checked) {
                rights |= SafeUtils.toInteger(p.getOperation());
            }
        }
        // The result of this call is not waited on, so the editor does not confirm that the change
        // was stored.
        StimateSecurityRest.$.setUserRights(id, currentSecurityObject, rights);
    }

    private void onTreeItemSelected(SecurityObjectTreeItem so) {
        // Stored before the request, so later checkbox changes go to this node.
        this.currentSecurityObject = so;
        int id = SafeUtils.toInteger(userDetails.getAttribute("stimate.id"));
        StimateSecurityRest.$.getUserRights(id, so).success(this::updatePermissions);
    }

    /**
     * Rows follow a fixed order: add, delete, change, read. For example, rights 10 (2 | 8) checks
     * change and read and leaves add and delete unchecked.
     */
    private void updatePermissions(Integer rights) {
        List<SecuredObjectPermission> stimatePermissions = new ArrayList<>();
        SecuredObjectPermission p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(1));
        p.setDescription("Добавление");
        p.setState(Bits.isOn(rights, 1) ? StateBoxState.Checked : StateBoxState.Unchecked);
        stimatePermissions.add(p);
        p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(4));
        p.setDescription("Удаление");
        p.setState(Bits.isOn(rights, 4) ? StateBoxState.Checked : StateBoxState.Unchecked);
        stimatePermissions.add(p);
        p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(2));
        p.setDescription("Изменение");
        p.setState(Bits.isOn(rights, 2) ? StateBoxState.Checked : StateBoxState.Unchecked);
        stimatePermissions.add(p);
        p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(8));
        p.setDescription("Чтение");
        p.setState(Bits.isOn(rights, 8) ? StateBoxState.Checked : StateBoxState.Unchecked);
        stimatePermissions.add(p);

        PermissionsEditorModel permissions = new PermissionsEditorModel(stimatePermissions);
        permissionsEditor.driver().edit(permissions);
    }

    /**
     * Modules always expand. A class expands only when its object type parses to a value from 3000
     * to 4999 inclusive, so 3500 expands and 5000 does not. Every other node is a leaf.
     */
    private boolean hasChildren(SecurityObjectTreeItem e) {
        if (e.getType() == SecurityObjectType.Module) return true;
        if (e.getType() == SecurityObjectType.Class) {
            int objType = SafeUtils.toInteger(e.getObjType());
            if (objType >= 3000 && objType <= 4999) return true;
        }
        return false;
    }

    @Override
    public void edit(WorkspaceUserDetails value) {
        // The user is kept for the stimate id used in later tree selections. All boxes are reset
        // to unchecked; a node still selected in the tree is then read again for this user.
        this.userDetails = value;
        List<SecuredObjectPermission> stimatePermissions = new ArrayList<>();
        SecuredObjectPermission p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(1));
        p.setDescription("Добавление");
        p.setState(StateBoxState.Unchecked);
        stimatePermissions.add(p);
        p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(4));
        p.setDescription("Удаление");
        p.setState(StateBoxState.Unchecked);
        stimatePermissions.add(p);
        p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(2));
        p.setDescription("Изменение");
        p.setState(StateBoxState.Unchecked);
        stimatePermissions.add(p);
        p = new SecuredObjectPermission();
        p.setOperation(Integer.toString(8));
        p.setDescription("Чтение");
        p.setState(StateBoxState.Unchecked);
        stimatePermissions.add(p);

        PermissionsEditorModel permissions = new PermissionsEditorModel(stimatePermissions);
        permissionsEditor.driver().edit(permissions);
        if (currentSecurityObject != null) {
            onTreeItemSelected(currentSecurityObject);
        }
    }

    /**
     * Changes are already sent as they are made, so nothing is left pending here.
     */
    public boolean isDirty() {
        return false;
    }

    @Override
    public WorkspaceUserDetails flushValue() {
        return null;
    }

    public String getHeader() {
        return "Смета";
    }
}
