/*
 * Combines the votes of a fixed list of permission voters: the first grant wins at once, and
 * otherwise access is allowed only if no voter denied.
 */
package ru.ralvotec.abi.modules.security.authz;

import java.util.ArrayList;
import java.util.List;

public class AffirmativeAccessDecisionManager implements AccessDecisionManager {
    private final List<PermissionVoter> voters = new ArrayList<>();

    public AffirmativeAccessDecisionManager(List<PermissionVoter> voters) {
        // Copies the caller's voters into this instance's own list, so later changes to the passed
        // list do not affect voting.
        this.voters.addAll(voters);
    }

    @Override
    public boolean granted(PermissionEvaluationContext ctx, String permissionToEvaluate) {
        int deny = 0;
        for (PermissionVoter voter : voters) {
            int vote = voter.vote(ctx, permissionToEvaluate);
            if (vote == PermissionVoter.VOTE_GRANTED) {
                return true;
            } else if (vote == PermissionVoter.VOTE_DENIED) {
                deny++;
            }
        }

        // With no denials, which includes an empty voter list or every voter returning
        // VOTE_UNKNOWN, access is granted.
        return deny == 0;
    }
}
