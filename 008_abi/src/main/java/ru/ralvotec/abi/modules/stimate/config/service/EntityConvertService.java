/*
 * Declares conversion of a list of T into a RecordSet, and filling an existing entity from a
 * Record for the named fields.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;

public interface EntityConvertService<T> {
    RecordSet convertToRecordSet(List<T> entities);

    void convertToEntity(Record value, T entity, String[] fieldNames);
}
