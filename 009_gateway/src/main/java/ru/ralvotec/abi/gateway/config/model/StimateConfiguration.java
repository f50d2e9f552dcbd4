/*
 * Carries one configuration's settings as plain fields: an id and a name, a parameter map, a
 * logout URL and several boolean switches. Each is read and written through its own getter and
 * setter, with no checks or logic in between.
 */
package ru.ralvotec.abi.gateway.config.model;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class StimateConfiguration extends BaseStimateModel {
    private static final long serialVersionUID = 1L;

    private String configId;
    private boolean startPagePresents;
    private String configName;
    private boolean lazyMemosMode;
    /**
     * Null until setParams is called; the getter returns this same map, so callers who change it
     * change this configuration too.
     */
    private HashMap<String, String> params;
    private boolean isPfrLoginEnable;
    private String logoutUrl;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public boolean isStartPagePresents() {
        return startPagePresents;
    }

    public void setStartPagePresents(boolean startPagePresents) {
        this.startPagePresents = startPagePresents;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public boolean isLazyMemosMode() {
        return lazyMemosMode;
    }

    public void setLazyMemosMode(boolean lazyMemosMode) {
        this.lazyMemosMode = lazyMemosMode;
    }

    public boolean isPfrLoginEnable() {
        return isPfrLoginEnable;
    }

    /**
     * The field keeps its is prefix, while this setter and isPfrLoginEnable drop it.
     */
    public void setPfrLoginEnable(boolean pfrLoginEnable) {
        isPfrLoginEnable = pfrLoginEnable;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

}
