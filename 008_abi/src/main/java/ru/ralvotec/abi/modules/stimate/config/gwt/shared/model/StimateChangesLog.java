/*
 * JPA entity for one journal row, with an identity id generated by the database. The action type
 * is kept as an integer code, which getActionTypeName turns into a readable name on demand, and
 * the old and new states are stored as strings.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.EntityActionType;

/**
 * Запись журнала изменений объектов конфигурации. Имена колонок заданы явно: по ним
 * LogServiceImpl строит INSERT.
 */
@Entity
@Table(name = "stimate_changes_log")
public class StimateChangesLog implements Serializable, Identified {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY means the database assigns the id on insert, so a new record keeps a null id until
     * it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * Код {@link EntityActionType}.
     */
    @Column(name = "action_type")
    private Integer actionType;

    @Column(name = "config_name")
    private String configName;

    @Column(name = "entity_id")
    private Integer entityId;

    @Column(name = "entity_name")
    private String entityName;

    @Column(name = "event_date")
    private Date eventDate;

    @Column(name = "ip_address")
    private String ipAddress;

    @Column(name = "old_state")
    private String oldState;

    /**
     * new_state holds the state after the change and pairs with old_state, which holds the state
     * before it.
     */
    @Column(name = "new_state")
    private String newState;

    @Column(name = "user_name")
    private String userName;

    /**
     * JPA needs this no-argument constructor to create instances when it loads rows.
     */
    public StimateChangesLog() {
    }

    /**
     * Пустая запись только с идентификатором; остальное грузится по getRecordsByIds.
     */
    public StimateChangesLog(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Raw integer code, as written to the action_type column; getActionTypeName gives the readable
     * form.
     */
    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getActionTypeName() {
        // A null code gives null. Otherwise the code is looked up with EntityActionType.forValue,
        // and String.valueOf turns the result into text, which would be the string "null" if the
        // lookup returned null.
        return actionType != null ? String.valueOf(EntityActionType.forValue(actionType)) : null;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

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

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOldState() {
        return oldState;
    }

    public void setOldState(String oldState) {
        this.oldState = oldState;
    }

    public String getNewState() {
        return newState;
    }

    public void setNewState(String newState) {
        this.newState = newState;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
