/*
 * Mutable bean that reports the outcome of an update: whether the server was restarted, and a
 * result string. It has no logic beyond its plain accessors.
 */
package ru.ralvotec.abi.modules.stimate.config.dto;

public class UpdateConfigResult {
    private boolean serverRestarted;
    private String updateResult;

    public boolean isServerRestarted() {
        return serverRestarted;
    }

    public void setServerRestarted(boolean serverRestarted) {
        this.serverRestarted = serverRestarted;
    }

    public String getUpdateResult() {
        return updateResult;
    }

    public void setUpdateResult(String updateResult) {
        this.updateResult = updateResult;
    }
}
