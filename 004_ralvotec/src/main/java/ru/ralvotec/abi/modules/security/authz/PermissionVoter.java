package ru.ralvotec.abi.modules.security.authz;

/**
 * Votes on one permission string; results are combined by an AccessDecisionManager.
 */
public interface PermissionVoter {

    /**
     * Abstain; an affirmative manager ignores it when counting denials.
     */
    static final int VOTE_UNKNOWN = 0;

    static final int VOTE_GRANTED = 1;

    static final int VOTE_DENIED = -1;

    /**
     * Starts the voting
     *
     * @param ctx         current credentials
     * @param toEvaluate permission to check
     * @return one of the VOTE_ constants
     */
    int vote(PermissionEvaluationContext ctx, String toEvaluate);

}
