/*
 * Querydsl query type for VCSSettings, whose fields are typed paths used to build queries against
 * the entity's properties. The audit and id paths are taken from _super, a QBaseAuditableEntity
 * created on this same path, so both objects refer to identical property paths. The config
 * reference path is built only when the supplied PathInits marks "config" as initialized.
 * Otherwise it is null. Every constructor funnels into the three-argument one.
 */
package ru.ralvotec.abi.modules.stimate.config.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;
import ru.ralvotec.abi.modules.stimate.security.model.QStimateConfigKey;

/**
 * QVCSSettings is a Querydsl query type for VCSSettings
 */
public class QVCSSettings extends EntityPathBase<VCSSettings> {

    private static final long serialVersionUID = 2057509866L;

    /**
     * DIRECT2 is the default passed in when the caller does not supply inits.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Ready-made root instance whose variable name "vCSSettings" serves as the query alias.
     */
    public static final QVCSSettings vCSSettings = new QVCSSettings("vCSSettings");

    /**
     * Built with this as its parent, so inherited properties resolve under this entity's path.
     */
    public final QBaseAuditableEntity _super = new QBaseAuditableEntity(this);

    /**
     * May be null; check it before navigating into config on paths built with restrictive inits.
     */
    public final QStimateConfigKey config;

    //inherited
    public final NumberPath<Integer> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<Date> createdTimestamp = _super.createdTimestamp;

    //inherited
    public final NumberPath<Integer> id = _super.id;

    //inherited
    public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

    //inherited
    public final DateTimePath<Date> modifiedTimestamp = _super.modifiedTimestamp;

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    /**
     * createString registers "url" as a child property of this path.
     */
    public final StringPath url = createString("url");

    public QVCSSettings(String variable) {
        this(VCSSettings.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QVCSSettings(Path<? extends VCSSettings> path) {
        // PathInits.getFor derives the inits from the path's metadata, using INITS as the starting
        // set.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QVCSSettings(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QVCSSettings(PathMetadata metadata, PathInits inits) {
        this(VCSSettings.class, metadata, inits);
    }

    public QVCSSettings(Class<? extends VCSSettings> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // With inits that do not include "config", this leaves config null.
        this.config = inits.isInitialized("config") ? new QStimateConfigKey(forProperty("config")) : null;
    }

}
