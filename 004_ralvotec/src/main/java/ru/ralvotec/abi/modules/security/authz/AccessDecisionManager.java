package ru.ralvotec.abi.modules.security.authz;

/**
 * Single decision point for wildcard permission checks; implementations combine voter results.
 */
public interface AccessDecisionManager {

    /**
     * @param ctx                     security context
     * @param permissionToEvaluate wildcard permission to check for
     * @return true if access granted; false otherwise
     */
    boolean granted(PermissionEvaluationContext ctx, String permissionToEvaluate);
}
