/*
 * Runs permission checks through an affirmative decision manager holding only
 * GrantedPermissionVoter. Each context pairs a set of granted wildcard permissions with a set of
 * revoked ones. The cases cover implication by parts, revocation winning over a grant, a resource
 * id that must match, missing trailing parts that imply everything, case-insensitivity and the "*"
 * super permission.
 */
package ru.ralvotec.abi.modules.security.authz;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;

class GrantedPermissionVoterTest {

  private final AccessDecisionManager manager =
      new AffirmativeAccessDecisionManager(Collections.singletonList(new GrantedPermissionVoter()));

  /**
   * Builds a set of WildcardPermission from the codes, so codes whose permissions are equal
   * collapse into one.
   */
  private static Set<WildcardPermission> permissions(String... codes) {
    return Stream.of(codes).map(WildcardPermission::new).collect(Collectors.toSet());
  }

  @Test
  void grantsImpliedAndDeniesRevokedOrMissingPermissions() {
    // First set is granted, second is revoked: "users:u" is granted via "users:r,u" and revoked
    // here.
    PermissionEvaluationContext ctx = new PermissionEvaluationContext(
        permissions("users:r,u", "docs:*:5", "reports", "Groups:M"),
        permissions("users:u"));

    assertTrue(manager.granted(ctx, "users:r"));
    assertFalse(manager.granted(ctx, "users:u"), "revoked wins over a grant");
    assertFalse(manager.granted(ctx, "users:d"));

    assertTrue(manager.granted(ctx, "docs:d:5"), "wildcard operation");
    assertFalse(manager.granted(ctx, "docs:d:6"), "other resource id");
    // "docs:*:5" is limited to resource 5, so it cannot imply "docs:d", which has no resource
    // part.
    assertFalse(manager.granted(ctx, "docs:d"), "resource-level grant does not cover the whole class");

    assertTrue(manager.granted(ctx, "reports:r:12"), "missing parts imply everything");
    assertTrue(manager.granted(ctx, "groups:m"), "case does not matter");
  }

  @Test
  void superPermissionGrantsEverythingButRevoked() {
    // Everything is granted, and "*:d" revokes operation d on any class.
    PermissionEvaluationContext ctx = new PermissionEvaluationContext(permissions("*"), permissions("*:d"));

    assertTrue(manager.granted(ctx, "users:changePassword"));
    // "*:d" implies "users:d:3", so the revocation overrides "*".
    assertFalse(manager.granted(ctx, "users:d:3"));
  }
}
