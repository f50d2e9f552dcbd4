/*
 * Contract for identified records that also carry creation and last update timestamps, and the
 * user names behind them, as getter and setter pairs.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.util.Date;

public interface Audited extends Identified {
    Date getCreateTime();
    void setCreateTime(Date createTime);

    String getCreateUser();
    void setCreateUser(String createUser);

    Date getUpdateTime();
    void setUpdateTime(Date updateTime);

    String getUpdateUser();
    void setUpdateUser(String updateUser);
}
