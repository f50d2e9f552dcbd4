/*
 * Mutable holder for a version string and a session id, both null until set; each field has a
 * getter and a setter and nothing else.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

public class ProjectInfoDto {

    private String stimateVerison;
    private String stimateSessionId;

    public String getStimateVersion() {
        return stimateVerison;
    }

    public void setStimateVersion(String stimateVerison) {
        this.stimateVerison = stimateVerison;
    }

    public String getStimateSessionId() {
        return stimateSessionId;
    }

    public void setStimateSessionId(String stimateSessionId) {
        this.stimateSessionId = stimateSessionId;
    }
}
