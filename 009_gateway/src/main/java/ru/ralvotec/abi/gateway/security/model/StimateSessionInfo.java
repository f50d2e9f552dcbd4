/*
 * Session details holder with configuration, user and workplace names plus three right flags, each
 * read and written through a plain getter and setter pair.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;

public class StimateSessionInfo extends BaseStimateModel {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike AuthenticationResult, which holds a session id, this class holds the configuration,
     * user and workplace names instead.
     */
    private String configName;
    private String userName;
    private String workplace;

    /**
     * Only the three boolean rights carry Stiml attribute names, SuperUser, IsAdmin and
     * ConfigEnabled; the three string fields have no annotation.
     */
    @StimlNodeAttribute("SuperUser")
    private boolean superUserRights;

    @StimlNodeAttribute("IsAdmin")
    private boolean adminRights;

    @StimlNodeAttribute("ConfigEnabled")
    private boolean configRights;

    public String getConfigName() {
	return configName;
    }

    public void setConfigName(String configName) {
	this.configName = configName;
    }

    public String getUserName() {
	return userName;
    }

    public void setUserName(String userName) {
	this.userName = userName;
    }

    public String getWorkplace() {
	return workplace;
    }

    public void setWorkplace(String workplace) {
	this.workplace = workplace;
    }

    public boolean isSuperUserRights() {
	return superUserRights;
    }

    public void setSuperUserRights(boolean superUserRights) {
	this.superUserRights = superUserRights;
    }

    public boolean isAdminRights() {
	return adminRights;
    }

    public void setAdminRights(boolean adminRights) {
	this.adminRights = adminRights;
    }

    public boolean isConfigRights() {
	return configRights;
    }

    public void setConfigRights(boolean configRights) {
	this.configRights = configRights;
    }

}
