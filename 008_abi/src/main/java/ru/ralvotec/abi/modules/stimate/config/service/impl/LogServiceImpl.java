/*
 * Writes an audit row for each entity insert, update or delete. Each public method runs in the
 * "transactionManager" transaction and builds a StimateChangesLog record. The record holds the
 * action, entity id and name, config name, time, old and new state text, client address and user
 * name, and is inserted over JDBC using column names taken from JPA annotations on the record
 * class. For updates, the changed paths from EntityStateService limit which properties appear in
 * both state texts. Inserts and deletes pass no paths, so their one present state is printed in
 * full.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.common.gwt.server.spring.RemoteServiceUtil;
import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.services.impl.SecurityContextHelper;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.EntityActionType;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityCreatedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityRemovedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityUpdatedEvent;
import ru.ralvotec.abi.modules.stimate.config.service.EntityStateService;
import ru.ralvotec.abi.modules.stimate.config.service.LogService;
import ru.ralvotec.abi.modules.stimate.entity.annotation.DisplayName;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;

@Service
@Lazy
public class LogServiceImpl implements LogService {

	@Autowired
	@Qualifier("dataSource")
	private DataSource dataSource;
	@Autowired
	private EntityStateService entityStateService;
	@Autowired
	private StimateSecurityService stimateSecurityService;

	/**
	 * Shared by all three actions. A null old or new state turns into a null state text, and null
	 * fields are left out of the INSERT entirely.
	 */
	private void log(EntityActionType actionType, Identified entity, Map<String, Object> oldState,
			Map<String, Object> newState, List<String> paths) {
		final StimateChangesLog record = new StimateChangesLog();
		record.setActionType(actionType.getValue());
		record.setEntityId(entity.getId());
		record.setEntityName(getEntityName(entity));
		record.setConfigName(stimateSecurityService.getUserContext().getConfigName());
		record.setEventDate(new Date());
		record.setOldState(entityStateService.stateToString(entity.getClass(), oldState, paths));
		record.setNewState(entityStateService.stateToString(entity.getClass(), newState, paths));
		record.setIpAddress(getClientIpAddress());
		SecurityContext securityContext = SecurityContextHelper.getSecurityContext();
		// The user name stays null when no security context is bound.
		record.setUserName(securityContext != null ? securityContext.getUserName() : null);

		// A new JdbcTemplate is made on each call over the "dataSource" bean. It creates the
		// statement through the callback, runs it with execute, and closes it afterwards.
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		jdbcTemplate.execute(new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
				return LogServiceImpl.this.createPreparedStatement(con, record);
			}
		}, ps -> ps.execute());
	}

	/**
	 * Prefers the X-Forwarded-For header, which can hold a comma-separated chain of addresses, and
	 * falls back to the request's remote address. Both come from the request that
	 * RemoteServiceUtil holds for the current thread.
	 */
	private String getClientIpAddress() {
		String ipAddress = RemoteServiceUtil.getThreadLocalRequest().getHeader("X-FORWARDED-FOR");
		if (ipAddress == null) {
			ipAddress = RemoteServiceUtil.getThreadLocalRequest().getRemoteAddr();
		}
		return ipAddress;
	}

	/**
	 * Uses the DisplayName value when present, otherwise the fully qualified class name.
	 */
	private String getEntityName(Identified entity) {
		return entity.getClass().isAnnotationPresent(DisplayName.class) ? entity.getClass().getAnnotation(
				DisplayName.class).value() : entity.getClass().getCanonicalName();
	}

	/**
	 * Builds an INSERT statement from the non-null fields of the log record.
	 */
	private PreparedStatement createPreparedStatement(Connection connection, final StimateChangesLog record)
			throws SQLException {
		// Column names come from @Column or, failing that, the lowercased field name. Only
		// non-null values are collected, so omitted columns get whatever the table supplies.
		final Map<String, Object> values = new HashMap<String, Object>();
		ReflectionUtils.doWithFields(StimateChangesLog.class, field -> {
			ReflectionUtils.makeAccessible(field);
			Object value = field.get(record);
			if (value != null) {
				String columnName;
				if (field.isAnnotationPresent(Column.class)) {
					columnName = field.getAnnotation(Column.class).name();
				} else {
					columnName = field.getName() != null ? field.getName().toLowerCase() : null;
				}
				values.put(columnName, value);
			}
		}, ReflectionUtils.COPYABLE_FIELDS);

		// The SQL text and the parameter binding both iterate this same unmodified HashMap, so the
		// order of columns matches the order of bound values.
		String sql = createSqlQuery(values);

		PreparedStatement preparedStatement = connection.prepareStatement(sql);

		setValues(preparedStatement, values);

		return preparedStatement;
	}

	/**
	 * JDBC parameter indexes start at 1.
	 */
	private void setValues(final PreparedStatement preparedStatement, final Map<String, Object> values) throws SQLException {
		int index = 1;
		for (Object value : values.values()) {
			preparedStatement.setObject(index, value);
			index++;
		}
	}

	/**
	 * Example: a map with keys a and b produces "INSERT INTO <table> (a, b) VALUES (?, ?);" with a
	 * placeholder for each column.
	 */
	private String createSqlQuery(Map<String, Object> fields) {
		StringBuilder columnNamesBuilder = new StringBuilder();
		StringBuilder valuesBuilder = new StringBuilder();
		Iterator<Map.Entry<String, Object>> iterator = fields.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			columnNamesBuilder.append(entry.getKey());
			valuesBuilder.append("?");
			if (iterator.hasNext()) {
				columnNamesBuilder.append(", ");
				valuesBuilder.append(", ");
			}
		}
		return "INSERT INTO " + getTableName() + " (" + columnNamesBuilder.toString() + ") VALUES ("
				+ valuesBuilder.toString() + ");";
	}

	private String getTableName() {
		return StimateChangesLog.class.isAnnotationPresent(Table.class) ? StimateChangesLog.class
				.getAnnotation(Table.class).name() : StimateChangesLog.class.getSimpleName().toLowerCase();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.LogService#logUpdateAction(ru.ralvotec
	 * .abi.modules.stimate.config.hibernate.EntityUpdatedEvent)
	 */
	@Override
	@Transactional(value = "transactionManager")
	public void logUpdateAction(EntityUpdatedEvent entityUpdatedEvent) {
		// Paths are computed before logging so that both state texts show only the changed
		// properties.
		List<String> paths = entityStateService.defineDifferentPropertyPaths(entityUpdatedEvent.getOldState(),
				entityUpdatedEvent.getNewState());
		log(EntityActionType.Update, entityUpdatedEvent.getEntity(), entityUpdatedEvent.getOldState(),
				entityUpdatedEvent.getNewState(), paths);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.LogService#logInsertAction(ru.ralvotec
	 * .abi.modules.stimate.config.hibernate.EntityCreatedEvent)
	 */
	@Override
	@Transactional(value = "transactionManager")
	public void logInsertAction(EntityCreatedEvent event) {
		// With no old state, the old-state column gets no value in the inserted row.
		log(EntityActionType.Insert, event.getEntity(), null, event.getState(), null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.LogService#logDeleteAction(ru.ralvotec
	 * .abi.modules.stimate.config.hibernate.EntityRemovedEvent)
	 */
	@Override
	@Transactional(value = "transactionManager")
	public void logDeleteAction(EntityRemovedEvent event) {
		log(EntityActionType.Delete, event.getEntity(), event.getOldState(), null, null);
	}
}
