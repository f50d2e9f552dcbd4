/*
 * Converts a wildcard permission into a Spring Security authority whose authority string is the
 * permission's toString() text.
 */
package ru.ralvotec.abi.modules.security.mappers;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;

@SuppressWarnings("rawtypes")
public class PermissionMappers {
  public static GrantedAuthority createGrantedAuthority(WildcardPermission src) {
    return new SimpleGrantedAuthority(src.toString());
  }
}
