/*
 * Copies user data between the persistence entities, the UserInfo transfer object and
 * WorkspaceUserDetails. The create methods build a new target, while the mapTo methods fill the
 * target passed in and return it, so calls can be chained. The "db.username" and "db.enabled"
 * attribute keys link the database-login mappings: createUserInfo and mapToUserInfo write them,
 * and userDetailsToDbUser and mapToDbUserDetais read them back.
 */
package ru.ralvotec.abi.modules.security.mappers;

import java.util.stream.Collectors;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.common.shared.util.SafeUtils;

public class UserMappers {
  /**
   * Names the result by the login username and stores the login row's id under the "db" key. The
   * linked user's id becomes the main id, so getUser() must not return null.
   */
  public static UserInfo createUserInfo(DbUserAuthnDetailsEntity src) {
    UserInfo result = new UserInfo(src.getUsername());

    result.setId("db", SafeUtils.toString(src.getId()));
    result.setId(src.getUser().getId());
    result.setAttribute("db.username", src.getUsername());
    result.setAttribute("db.enabled", Boolean.toString(src.isEnabled()));
    return result;
  }

  public static WorkspaceUserDetails createUserDetails(
      DbUserAuthnDetailsEntity src) {
    // Fills only the name from the login row; every other field keeps the value
    // WorkspaceUserDetails.create() gave it.
    return mapToUserDetails(src, WorkspaceUserDetails.create());
  }
  
  public static UserInfo createUserInfo(UserEntity src) {
    return mapToUserInfo(src, new UserInfo());
  }

  public static WorkspaceUserDetails mapToUserDetails(DbUserAuthnDetailsEntity src, WorkspaceUserDetails dst) {
    dst.setName(src.getUsername());
    return dst;
  }

  public static WorkspaceUserDetails mapToUserDetails(UserEntity src, WorkspaceUserDetails dst) {
    dst.setId(src.getId());
    dst.setAttached(true);
    dst.setName(src.getName());
    dst.setEmail(src.getEmail());
    // Permissions are stored twice: once converted to wildcard permissions collected in a set, and
    // once as the raw association entities.
    dst.setPermissions(src.getPermissions().stream().map(PermissionAssociationEntity::asWildcardPermission)
        .collect(Collectors.toSet()));
    dst.setGroups(src.getGroups());
    dst.setRoles(src.getRoles());
    dst.setPermissionsAssociations(src.getPermissions());
    dst.setEnabled(src.isEnabled());
    return dst;
  }

  public static WorkspaceUserDetails mapToUserDetails(UserInfo src, WorkspaceUserDetails dst) {
    dst.setId(src.getId());
    dst.setAttached(src.isAttached());
    dst.setName(src.getName());
    dst.setEmail(src.getEmail());
    dst.setEnabled(src.isEnabled());
    dst.setAttributes(src.getAttributes());
    dst.setCompositeId(src.getCompositeId());
    dst.setEmail(src.getEmail());
    dst.setUseInteractiveAccountLinkage(src.isUseInteractiveAccountLinkage());
    return dst;
  }

  public static UserInfo mapToUserInfo(UserEntity src, UserInfo dst) {
    dst.setId(src.getId());
    dst.setName(src.getName());
    dst.setEmail(src.getEmail());
    dst.setAttached(true);
    // Each authentication record adds an id keyed by its type and, when it has data, a
    // "<type>.data" attribute. For example, a "db" record with id 7 and some data gives id
    // "db"→"7" and the attribute "db.data".
    for (UserAuthnDetailsEntity details : src.getAuthentications()) {
      dst.setId(details.getType(), Integer.toString(details.getId()));
      if (details.getData() != null)
        dst.setAttribute(details.getType() + ".data", details.getData());
    }
    dst.setEnabled(src.isEnabled());
    return dst;
  }

  public static DbUserAuthnDetailsEntity userDetailsToDbUser(WorkspaceUserDetails userDetails) {
    DbUserAuthnDetailsEntity result = new DbUserAuthnDetailsEntity();
    result.setUsername(userDetails.getName());
    // The enabled flag is read from the "db.enabled" attribute, with false passed to
    // SafeUtils.toBoolean as the fallback.
    result.setEnabled(SafeUtils.toBoolean(userDetails.getAttribute("db.enabled"), false));
    result.setPassword("");
    return result;
  }
  
  public static UserEntity mapToUser(WorkspaceUserDetails src, UserEntity dst) {
    dst.setName(src.getName());
    dst.setEmail(src.getEmail());
    dst.setEnabled(src.isEnabled());
    return dst;
  }

  public static UserInfo mapToUserInfo(DbUserAuthnDetailsEntity src, UserInfo dst) {
    dst.setAttribute("db.username", src.getUsername());
    dst.setAttribute("db.enabled", Boolean.toString(src.isEnabled()));
    return dst;
  }

  public static DbUserAuthnDetailsEntity mapToDbUserDetais(WorkspaceUserDetails src, DbUserAuthnDetailsEntity dst) {
    dst.setUsername(src.getAttribute("db.username"));
    dst.setEnabled(SafeUtils.toBoolean(src.getAttribute("db.enabled"), false));
    return dst;
  }
}
