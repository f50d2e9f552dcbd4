/*
 * JPA entity holding a class identifier as four integer columns, plus an id the caller must
 * assign, since no generation strategy is declared.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Идентификатор класса (CLSID) в виде четырех 32-битных частей; в строку переводится
 * ClassIdResourceUtils.getClassId.
 */
@Entity
@Table(name = "clsidresources")
public class ClassIdResource implements Serializable, Identified {
    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;

    /**
     * Boxed Integer fields, so an unset part reads as null rather than 0.
     */
    private Integer d1;
    private Integer d2;
    private Integer d3;
    private Integer d4;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getD1() {
        return d1;
    }

    public void setD1(Integer d1) {
        this.d1 = d1;
    }

    public Integer getD2() {
        return d2;
    }

    public void setD2(Integer d2) {
        this.d2 = d2;
    }

    public Integer getD3() {
        return d3;
    }

    public void setD3(Integer d3) {
        this.d3 = d3;
    }

    public Integer getD4() {
        return d4;
    }

    public void setD4(Integer d4) {
        this.d4 = d4;
    }
}
