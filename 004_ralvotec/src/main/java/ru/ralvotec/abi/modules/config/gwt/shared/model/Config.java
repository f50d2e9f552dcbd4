/*
 * Maps one row of the config_params table: a module id and a parameter id name the setting, and
 * value holds its text. The version timestamp carries @Version, so the JPA provider sets and
 * checks it on each update and rejects a write made from an outdated copy. The field has no
 * setter, so application code cannot change it.
 */
package ru.ralvotec.abi.modules.config.gwt.shared.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import ru.ralvotec.abi.data.model.BaseModel;

/**
 * Параметр настройки модуля: значение хранится в JSON, {@code version} - время последнего изменения для
 * оптимистической блокировки.
 */
@Entity
@Table(name = "config_params")
public class Config extends BaseModel {

    private static final long serialVersionUID = 1L;

    @Column(name = "module_id")
    private String moduleId;

    @Column(name = "param_id")
    private String paramId;

    @Column(name = "value")
    private String value;

    /**
     * A TIMESTAMP column is used because a Date version needs its time-of-day part for the change
     * check to work.
     */
    @Version
    @Temporal(TemporalType.TIMESTAMP)
    private Date version;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getVersion() {
        return version;
    }
}
