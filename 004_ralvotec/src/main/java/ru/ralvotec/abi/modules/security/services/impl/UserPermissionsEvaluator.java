/*
 * Merges a user's permission associations from three sources into granted and revoked sets of
 * wildcard permissions: the user's own, each group's own together with the roles of that group,
 * and the user's direct roles. Entries flagged denied go to revoked. Super and Readonly role types
 * also add preset permissions. Revocation is applied once, after every source is collected, so a
 * deny from any source removes an equal grant from any other source whatever the order.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.modules.security.model.RoleType;

/**
 * Вычисляет действующие разрешения пользователя: собственные, его групп (и ролей этих групп) и его ролей.
 * Запрещенные ({@code denied}) записи попадают в отозванные и исключаются из предоставленных. Роль
 * {@link RoleType#Super} дает {@link Permissions#DEFAULT_SUPER_PERMISSION}, роль {@link RoleType#Readonly} -
 * разрешения только на чтение и отзыв операций изменения.
 */
public class UserPermissionsEvaluator {

  public EvaluationResult eval(Set<PermissionAssociationEntity> userPermissions, List<GroupEntity> groups,
      List<RoleEntity> roles) {
    EvaluationResult result = new EvaluationResult();
    result.add(userPermissions);
    for (GroupEntity group : groups) {
      result.add(group.getPermissions());
      for (RoleEntity role : group.getRoles()) {
        result.add(role);
      }
    }
    for (RoleEntity role : roles) {
      result.add(role);
    }
    // removeAll relies on WildcardPermission equality, so only grants equal to a revoked entry are
    // dropped. The revoked set is kept whole and returned to the caller too.
    result.granted.removeAll(result.revoked);
    return result;
  }

  public static class EvaluationResult {

    private final Set<WildcardPermission> granted = new HashSet<>();

    private final Set<WildcardPermission> revoked = new HashSet<>();

    public Set<WildcardPermission> getGranted() {
      return granted;
    }

    public Set<WildcardPermission> getRevoked() {
      return revoked;
    }

    /**
     * Super adds the one super permission. Readonly adds the preset readonly grants and preset
     * revocations. Other role types contribute only the role's own associations, which are added
     * for every type.
     */
    private void add(RoleEntity role) {
      if (role.getRoleType() == RoleType.Super) {
        granted.add(Permissions.DEFAULT_SUPER_PERMISSION);
      } else if (role.getRoleType() == RoleType.Readonly) {
        granted.addAll(Permissions.DEFAULT_READONLY_PERMISSIONS);
        revoked.addAll(Permissions.DEFAULT_READONLY_REVOKED_PERMISSIONS);
      }
      add(role.getPermissions());
    }

    private void add(Collection<PermissionAssociationEntity> permissions) {
      for (PermissionAssociationEntity p : permissions) {
        // Boolean.TRUE.equals counts a null denied flag as a grant.
        if (Boolean.TRUE.equals(p.isDenied())) {
          revoked.add(p.asWildcardPermission());
        } else {
          granted.add(p.asWildcardPermission());
        }
      }
    }
  }
}
