/*
 * Declares a custom change-log query that StimateChangesLogRepositoryImpl implements, filtering
 * log entries by the filter panel's search criteria.
 */
package ru.ralvotec.abi.modules.stimate.config.dao;

import java.util.List;

import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter.StimateChangesLogFilterPanelSearchCriteria;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

/**
 * Интерфейс для расширения стандартных методов работы с БД.
 */
public interface StimateChangesLogRepositoryCustom {
    List<StimateChangesLog> selectEmptyRecords(StimateChangesLogFilterPanelSearchCriteria searchCriteria);
}
