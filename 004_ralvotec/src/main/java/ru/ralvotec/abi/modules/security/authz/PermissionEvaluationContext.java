/*
 * Holds the granted and revoked wildcard permission sets that a voter checks a request against.
 */
package ru.ralvotec.abi.modules.security.authz;

import java.util.Set;

import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;

public class PermissionEvaluationContext {
    private Set<WildcardPermission> granted;
    private Set<WildcardPermission> revoked;

    public PermissionEvaluationContext(Set<WildcardPermission> granted, Set<WildcardPermission> revoked) {
        // Keeps the references as passed, without copying, so later changes the caller makes to
        // these sets are seen by voters.
        this.granted = granted;
        this.revoked = revoked;
    }

    public Set<WildcardPermission> getGranted() {
        return granted;
    }

    public Set<WildcardPermission> getRevoked() {
        return revoked;
    }

}
