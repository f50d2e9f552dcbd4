/*
 * Serializable base filter that holds a master id as a string and can return it parsed as an
 * Integer.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

/**
 * Базовый класс для параметра фильтрации таблиц по полю (колонке).
 */
public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String masterId;

    public Filter() {
    }

    public Filter(String _masterId) {
        masterId = _masterId;
    }

    public String getMasterId() {
        return masterId;
    }

    /**
     * Parses on every call, so "42" gives 42, while null or non-numeric text throws
     * NumberFormatException.
     */
    public Integer getMasterIdAsInt() {
        return Integer.valueOf(masterId);
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }
}
