/*
 * Votes on one permission string against the context's revoked and granted wildcard sets, checking
 * revocations first.
 */
package ru.ralvotec.abi.modules.security.authz;

import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.common.shared.util.Lists;

public class GrantedPermissionVoter implements PermissionVoter {

    @Override
    public int vote(PermissionEvaluationContext ctx, final String toEvaluate) {
        WildcardPermission wp = new WildcardPermission(toEvaluate);
        // A revoked match denies even when a granted permission also implies the request.
        if (Lists.contains(ctx.getRevoked(), x -> x.implies(wp))) {
            return VOTE_DENIED;
        } else if (Lists.contains(ctx.getGranted(), x -> x.implies(wp))) {
            return VOTE_GRANTED;
        } else {
            // This voter never abstains: a match in neither set is also a denial.
            return VOTE_DENIED;
        }

    }

}
