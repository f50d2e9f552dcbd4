/*
 * Declares a lookup that returns the RecordValuesDatasource for a given Serializable entity class.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.io.Serializable;

import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;

public interface RecordValuesDatasourceService {
    RecordValuesDatasource getRecordValuesDatasource(Class<? extends Serializable> entityClass);
}
