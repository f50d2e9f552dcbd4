/*
 * Scheduled job that prunes stale remember-me tokens by delegating to the service's
 * removeUnusedTokens.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import org.springframework.scheduling.annotation.Scheduled;

import ru.ralvotec.abi.modules.security.services.WorkspaceRememberMeService;

public class WorkspaceRememberMeTokensCleanerTask {

    private final WorkspaceRememberMeService rememberMeService;

    public WorkspaceRememberMeTokensCleanerTask(WorkspaceRememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }

    /**
     * Spring cron with seconds first: runs daily at 03:00 in the server's default time zone.
     */
    @Scheduled(cron = "0 0 3 * * ?")
    public void cleanup() {
        rememberMeService.removeUnusedTokens();
    }
}
