/*
 * Holds the change-journal filter conditions as independent fields with plain getters and setters;
 * each value is kept exactly as set, and nothing here checks one field against another.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter;

import java.io.Serializable;
import java.util.Date;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.EntityActionType;

/**
 * Условия отбора журнала изменений; null - условие не задано.
 */
public class StimateChangesLogFilterPanelSearchCriteria implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * entityId, entityName, userName, configName and ipAddress each have a same-named field in
     * StimateChangesLog.
     */
    private Integer entityId;
    private String entityName;
    /**
     * Kept as the enum here, while StimateChangesLog stores the action as an integer code.
     */
    private EntityActionType actionType;
    private String userName;
    private String configName;
    private String ipAddress;
    /**
     * Either end of the date range may be set alone; a null end leaves that side open.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Unlike oldState, state has no same-named field in StimateChangesLog, which keeps oldState
     * and newState.
     */
    private String oldState;
    private String state;

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public EntityActionType getActionType() {
        return actionType;
    }

    public void setActionType(EntityActionType actionType) {
        this.actionType = actionType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getOldState() {
        return oldState;
    }

    public void setOldState(String oldState) {
        this.oldState = oldState;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
