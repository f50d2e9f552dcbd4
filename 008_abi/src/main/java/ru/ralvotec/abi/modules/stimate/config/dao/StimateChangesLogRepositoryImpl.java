/*
 * Builds and runs a filtered JPQL query over the change log. Each filled-in criterion adds one
 * condition to expressions and its value to values at the same index. The conditions are then
 * joined with AND, numbered and bound by position. A new EntityManager is opened for each call and
 * closed afterwards.
 */
package ru.ralvotec.abi.modules.stimate.config.dao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter.StimateChangesLogFilterPanelSearchCriteria;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.QStimateChangesLog;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

public class StimateChangesLogRepositoryImpl implements StimateChangesLogRepositoryCustom {

    /**
     * The query runs on its own EntityManager created from this factory, not on a shared one.
     */
    @Autowired
    @Qualifier("entityManagerFactory")
    private EntityManagerFactory entityManagerFactory;

    /**
     * searchCriteria must be non-null, since its getters are called without a check. If every
     * criterion is null or empty, no WHERE clause is added and all log rows are returned.
     */
    @Override
    public List<StimateChangesLog> selectEmptyRecords(StimateChangesLogFilterPanelSearchCriteria searchCriteria) {
        QStimateChangesLog stimateChangesLog = QStimateChangesLog.stimateChangesLog;
        // Querydsl paths print as alias.field, so this reads SELECT new
        // StimateChangesLog(stimateChangesLog.id) FROM StimateChangesLog stimateChangesLog. Only
        // the id reaches the constructor.
        String baseQuery =
                "SELECT new " + StimateChangesLog.class.getSimpleName() +
                        "(" + stimateChangesLog.id.toString() + ") " +
                        "FROM " + StimateChangesLog.class.getSimpleName() + " " + stimateChangesLog.toString();
        List<String> expressions = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Keep each condition paired with its value, because value i is later bound to placeholder
        // ?(i+1).
        if (searchCriteria.getEntityId() != null) {
            expressions.add(stimateChangesLog.entityId.toString() + " = ?");
            values.add(searchCriteria.getEntityId());
        }
        // Text criteria match as a case-insensitive substring: the column is lowered in the query
        // and the value is lowered and wrapped in %, so Smeta binds %smeta%.
        if (!StringUtils.isEmpty(searchCriteria.getEntityName())) {
            expressions.add("lower(" + stimateChangesLog.entityName.toString() + ") LIKE ?");
            values.add("%" + searchCriteria.getEntityName().toLowerCase() + "%");
        }
        // The action type's getValue() is bound rather than the enum itself.
        if (searchCriteria.getActionType() != null) {
            expressions.add(stimateChangesLog.actionType.toString() + " = ?");
            values.add(searchCriteria.getActionType().getValue());
        }
        if (!StringUtils.isEmpty(searchCriteria.getUserName())) {
            expressions.add("lower(" + stimateChangesLog.userName.toString() + ") LIKE ?");
            values.add("%" + searchCriteria.getUserName().toLowerCase() + "%");
        }
        if (!StringUtils.isEmpty(searchCriteria.getConfigName())) {
            expressions.add("lower(" + stimateChangesLog.configName.toString() + ") LIKE ?");
            values.add("%" + searchCriteria.getConfigName().toLowerCase() + "%");
        }
        if (!StringUtils.isEmpty(searchCriteria.getIpAddress())) {
            expressions.add("lower(" + stimateChangesLog.ipAddress.toString() + ") LIKE ?");
            values.add("%" + searchCriteria.getIpAddress().toLowerCase() + "%");
        }
        // Both date bounds are inclusive, and either one may be given alone.
        if (searchCriteria.getDateFrom() != null) {
            expressions.add(stimateChangesLog.eventDate.toString() + " >= ?");
            values.add(searchCriteria.getDateFrom());
        }
        if (searchCriteria.getDateTo() != null) {
            expressions.add(stimateChangesLog.eventDate.toString() + " <= ?");
            values.add(searchCriteria.getDateTo());
        }
        if (!StringUtils.isEmpty(searchCriteria.getOldState())) {
            expressions.add("lower(" + stimateChangesLog.oldState.toString() + ") LIKE ?");
            values.add("%" + searchCriteria.getOldState().toLowerCase() + "%");
        }
        // The state criterion filters the newState column.
        if (!StringUtils.isEmpty(searchCriteria.getState())) {
            expressions.add("lower(" + stimateChangesLog.newState.toString() + ") LIKE ?");
            values.add("%" + searchCriteria.getState().toLowerCase() + "%");
        }
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            TypedQuery query;
            // Example: with entityName Smeta and dateFrom set, the text becomes WHERE
            // lower(stimateChangesLog.entityName) LIKE ?1 AND stimateChangesLog.eventDate >= ?2,
            // binding 1 to %smeta% and 2 to the date.
            if (!expressions.isEmpty()) {
                StringBuilder sb = new StringBuilder(baseQuery + " WHERE ");
                Iterator<String> iterator = expressions.iterator();
                int position = 0;
                while (iterator.hasNext()) {
                    // Each expression has one "?", numbered here as the JPA positional ?1, ?2...
                    String expression = iterator.next().replace("?", "?" + (++position));
                    sb.append(expression);
                    if (iterator.hasNext()) {
                        sb.append(" AND ");
                    }
                }
                query = em.createQuery(sb.toString(), StimateChangesLog.class);
                for (int i = 0; i < values.size(); i++) {
                    query.setParameter(i + 1, values.get(i));
                }
            } else {
                query = em.createQuery(baseQuery, StimateChangesLog.class);
            }
            return (List<StimateChangesLog>) query.getResultList();
        } finally {
            if (em.isOpen()) {
                em.close();
            }
        }
    }
}
