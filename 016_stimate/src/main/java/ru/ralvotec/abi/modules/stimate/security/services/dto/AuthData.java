/*
 * Mutable holder for the license GUID and the Stimate web server address; the session token filter
 * reads getStimWebSrv to choose which server to ask about a token.
 */
package ru.ralvotec.abi.modules.stimate.security.services.dto;

/**
 * Данные авторизации в Стимате
 */
public class AuthData {
    private String licGuid;
    private String stimWebSrv;
    
    public String getLicGuid() {
        return licGuid;
    }

    public void setLicGuid(String licGuid) {
        this.licGuid = licGuid;
    }

    public String getStimWebSrv() {
        return stimWebSrv;
    }

    public void setStimWebSrv(String stimWebSrv) {
        this.stimWebSrv = stimWebSrv;
    }

    @Override
    public String toString() {
        return "AuthData{" + "licGuid='" + licGuid + '\'' + ", stimWebSrv='" + stimWebSrv + '\'' + '}';
    }
}
