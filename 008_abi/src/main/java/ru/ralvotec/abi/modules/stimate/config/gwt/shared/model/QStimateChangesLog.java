/*
 * Querydsl query type for StimateChangesLog, a log of entity changes, with each property exposed
 * as a typed path. The ids and action type are numeric paths. Config, entity, user, address and
 * the old and new states are string paths. The event time is a date-time path. The static
 * stimateChangesLog instance is the default query root, and the other constructors create aliased
 * or nested roots.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QStimateChangesLog is a Querydsl query type for StimateChangesLog
 */
public class QStimateChangesLog extends EntityPathBase<StimateChangesLog> {

    private static final long serialVersionUID = 1273496868L;

    public static final QStimateChangesLog stimateChangesLog = new QStimateChangesLog("stimateChangesLog");

    /**
     * Holds a stored Integer code, so filters compare it as a number, for example
     * actionType.eq(1).
     */
    public final NumberPath<Integer> actionType = createNumber("actionType", Integer.class);

    public final StringPath configName = createString("configName");

    public final NumberPath<Integer> entityId = createNumber("entityId", Integer.class);

    public final StringPath entityName = createString("entityName");

    /**
     * A DateTimePath supports range conditions such as between, before or after on the event time.
     */
    public final DateTimePath<Date> eventDate = createDateTime("eventDate", Date.class);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath ipAddress = createString("ipAddress");

    /**
     * As a string path, the new state supports text predicates such as contains or like.
     */
    public final StringPath newState = createString("newState");

    /**
     * The old state uses the same string predicates as the new state.
     */
    public final StringPath oldState = createString("oldState");

    /**
     * Lets queries filter by the recorded user name, with the same string predicates.
     */
    public final StringPath userName = createString("userName");

    public QStimateChangesLog(String variable) {
        super(StimateChangesLog.class, PathMetadataFactory.forVariable(variable));
    }

    public QStimateChangesLog(Path<? extends StimateChangesLog> path) {
        super(path.getType(), path.getMetadata());
    }

    public QStimateChangesLog(PathMetadata metadata) {
        super(StimateChangesLog.class, metadata);
    }

}
