/*
 * Extends UserInfo with one user's authorization data: granted and revoked wildcard permissions,
 * roles, groups, permission associations, a super-user flag and the authenticator type. The
 * collections start empty, but the setters can replace them with any value, including null.
 * Super-user and read-only status are not stored as results: each call works them out again from
 * the flag and the role types.
 */
package ru.ralvotec.abi.modules.security.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.modules.security.model.RoleType;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.common.shared.util.Lists;

/**
 * The type name "UserDetails" identifies this subtype to Jackson when UserInfo values are written
 * with type information.
 */
@JsonTypeName("UserDetails")
public class WorkspaceUserDetails extends UserInfo {

    private static final long serialVersionUID = 1L;

    private Set<WildcardPermission> permissions = new HashSet<>();
    private List<RoleEntity> roles = new ArrayList<>();
    private List<GroupEntity> groups = new ArrayList<>();
    private Set<WildcardPermission> revokedPermissions = new HashSet<>();
    private Set<PermissionAssociationEntity> permissionsAssociations = new HashSet<>();
    /**
     * This is the explicit super-user grant, set by grantSuperUser and cleared by revokeSuperUser;
     * isSuperUser also looks at the roles.
     */
    private boolean superUser;

    /**
     * Free-form text that this class only stores and returns.
     */
    private String authenticatorType;

    public static WorkspaceUserDetails create() {
        return new WorkspaceUserDetails();
    }

    public Set<WildcardPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<WildcardPermission> permissions) {
        this.permissions = permissions;
    }

    public List<RoleEntity> getRoles() {
        return roles;
    }

    public void setRoles(List<RoleEntity> roles) {
        this.roles = roles;
    }

    public List<GroupEntity> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupEntity> groups) {
        this.groups = groups;
    }

    public Set<WildcardPermission> getRevokedPermissions() {
        return revokedPermissions;
    }

    public void setRevokedPermissions(Set<WildcardPermission> revokedPermissions) {
        this.revokedPermissions = revokedPermissions;
    }

    public Set<PermissionAssociationEntity> getPermissionsAssociations() {
        return permissionsAssociations;
    }

    public void setPermissionsAssociations(Set<PermissionAssociationEntity> permissionsAssociations) {
        this.permissionsAssociations = permissionsAssociations;
    }

    /**
     * True when the flag is set or when Lists.contains finds a role of type RoleType.Super. For
     * example, a user who still holds a Super role stays a super user after revokeSuperUser.
     */
    @JsonIgnore
    public boolean isSuperUser() {
        return superUser || Lists.contains(roles, r -> r.getRoleType() == RoleType.Super);
    }

    /**
     * Read-only status comes from the roles alone, with no flag behind it. A user who holds roles
     * of both types is both super and read-only.
     */
    @JsonIgnore
    public boolean isReadonlyUser() {
        return Lists.contains(roles, r -> r.getRoleType() == RoleType.Readonly);
    }

    public void grantSuperUser() {
        this.superUser = true;
    }

    public void revokeSuperUser() {
        this.superUser = false;
    }

    public String getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(String authenticatorType) {
        this.authenticatorType = authenticatorType;
    }
}
