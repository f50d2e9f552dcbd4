/*
 * Exposes typed Querydsl paths for every ProgramLock property, so queries can name lock fields
 * without strings. The audit and id paths are aliases of the matching fields in _super, which
 * shares this instance's metadata. The embedded config, program and stimateUser paths are created
 * in the last constructor, and only when the given PathInits includes them. The static programLock
 * is the usual query root, and the other constructors all delegate to the three-argument one.
 */
package ru.ralvotec.abi.modules.stimate.programs.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;
import ru.ralvotec.abi.data.model.QNamedModel;
import ru.ralvotec.abi.modules.stimate.security.model.QStimateConfigKey;

/**
 * QProgramLock is a Querydsl query type for ProgramLock
 */
public class QProgramLock extends EntityPathBase<ProgramLock> {

    private static final long serialVersionUID = -1073019523L;

    /**
     * DIRECT2 initializes direct properties and one level beneath them, so the root instance gets
     * non-null embedded paths.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QProgramLock programLock = new QProgramLock("programLock");

    /**
     * Paths declared on the base entity are reached through this delegate, which uses this
     * instance as parent.
     */
    public final QBaseAuditableEntity _super = new QBaseAuditableEntity(this);

    public final QStimateConfigKey config;

    //inherited
    public final NumberPath<Integer> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<java.util.Date> createdTimestamp = _super.createdTimestamp;

    //inherited
    public final NumberPath<Integer> id = _super.id;

    //inherited
    public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

    //inherited
    public final DateTimePath<java.util.Date> modifiedTimestamp = _super.modifiedTimestamp;

    public final StringPath note = createString("note");

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    public final QNamedModel program;

    public final QNamedModel stimateUser;

    public final StringPath stimateUserIp = createString("stimateUserIp");

    public final DateTimePath<java.util.Date> unlockDate = createDateTime("unlockDate", java.util.Date.class);

    public QProgramLock(String variable) {
        this(ProgramLock.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QProgramLock(Path<? extends ProgramLock> path) {
        // PathInits.getFor chooses the inits from the path's metadata, so on a nested path the
        // embedded fields may end up null.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QProgramLock(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QProgramLock(PathMetadata metadata, PathInits inits) {
        this(ProgramLock.class, metadata, inits);
    }

    public QProgramLock(Class<? extends ProgramLock> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Each embedded path is null when inits does not name it, and dereferencing it on such an
        // instance throws.
        this.config = inits.isInitialized("config") ? new QStimateConfigKey(forProperty("config")) : null;
        this.program = inits.isInitialized("program") ? new QNamedModel(forProperty("program")) : null;
        this.stimateUser = inits.isInitialized("stimateUser") ? new QNamedModel(forProperty("stimateUser")) : null;
    }

}
