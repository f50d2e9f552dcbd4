/*
 * Querydsl query type for StimateSchedulerTask, used to build typed query expressions over that
 * entity. Its own columns (description, enabled, settings) are simple paths. Audit and id columns
 * are taken from the base auditable entity's query type, so both refer to the same path objects.
 * config, program and stimateUser are nested query types that are created only when the path-init
 * rules ask for them.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QStimateSchedulerTask is a Querydsl query type for StimateSchedulerTask
 */
public class QStimateSchedulerTask extends EntityPathBase<StimateSchedulerTask> {

    private static final long serialVersionUID = 97860061L;

    /**
     * DIRECT2 initializes direct properties and their direct children, so the root instance builds
     * config, program and stimateUser.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root instance whose variable name appears in the generated queries.
     */
    public static final QStimateSchedulerTask stimateSchedulerTask = new QStimateSchedulerTask("stimateSchedulerTask");

    /**
     * The inherited fields below are taken from this parent path, so filtering on id here and on
     * _super.id means the same column.
     */
    public final ru.ralvotec.abi.data.model.QBaseAuditableEntity _super = new ru.ralvotec.abi.data.model.QBaseAuditableEntity(this);

    public final ru.ralvotec.abi.modules.stimate.security.model.QStimateConfigKey config;

    //inherited
    public final NumberPath<Integer> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<java.util.Date> createdTimestamp = _super.createdTimestamp;

    public final StringPath description = createString("description");

    public final BooleanPath enabled = createBoolean("enabled");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    //inherited
    public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

    //inherited
    public final DateTimePath<java.util.Date> modifiedTimestamp = _super.modifiedTimestamp;

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    public final ru.ralvotec.abi.data.model.QNamedModel program;

    public final StringPath settings = createString("settings");

    public final ru.ralvotec.abi.data.model.QNamedModel stimateUser;

    public QStimateSchedulerTask(String variable) {
        this(StimateSchedulerTask.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QStimateSchedulerTask(Path<? extends StimateSchedulerTask> path) {
        // Derives the init rules for this nested position from the parent path's metadata, so
        // deeper nesting stops building child paths.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QStimateSchedulerTask(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QStimateSchedulerTask(PathMetadata metadata, PathInits inits) {
        this(StimateSchedulerTask.class, metadata, inits);
    }

    public QStimateSchedulerTask(Class<? extends StimateSchedulerTask> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Each nested path is built only if the init rules mark it initialized; otherwise the
        // field stays null.
        this.config = inits.isInitialized("config") ? new ru.ralvotec.abi.modules.stimate.security.model.QStimateConfigKey(forProperty("config")) : null;
        this.program = inits.isInitialized("program") ? new ru.ralvotec.abi.data.model.QNamedModel(forProperty("program")) : null;
        this.stimateUser = inits.isInitialized("stimateUser") ? new ru.ralvotec.abi.data.model.QNamedModel(forProperty("stimateUser")) : null;
    }

}
