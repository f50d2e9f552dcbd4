/*
 * Plain mutable holder with one getter and one setter per field and no logic of its own. Fields
 * left unset stay null, except size, which stays 0.
 */
package ru.ralvotec.abi.modules.stimate.programs.dto;

import java.util.Date;

/**
 * Creation and last change of a program, read from the configuration database; size is the length
 * of the program text.
 */
public class ProgramInfoDto {
    /**
     * Boxed, so it is null until set, unlike size.
     */
    private Integer id;
    private Date createDate;
    private String createUser;
    private Date lastUpdateDate;
    private String lastUpdateUser;
    /**
     * Primitive, so a DTO whose size was never set reports 0 rather than null; nothing here checks
     * it against any text.
     */
    private int size;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
