/*
 * Querydsl path type for BaseAuditableEntity whose public fields are typed expressions for its
 * audit properties, its owner id and its inherited id, used to build type-safe predicates and
 * orderings. The static instance uses the alias baseAuditableEntity. The constructors either make
 * another alias, reuse an existing path's type and metadata, or attach to given metadata.
 */
package ru.ralvotec.abi.data.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.Date;

/**
 * QBaseAuditableEntity is a Querydsl query type for BaseAuditableEntity
 */
public class QBaseAuditableEntity extends EntityPathBase<BaseAuditableEntity> {

    private static final long serialVersionUID = 740551656L;

    public static final QBaseAuditableEntity baseAuditableEntity = new QBaseAuditableEntity("baseAuditableEntity");

    /**
     * Wraps this same path so inherited properties resolve against this alias; it must stay
     * declared before id, because field initializers run top to bottom and id reads _super.id.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final NumberPath<Integer> createdBy = createNumber("createdBy", Integer.class);

    public final DateTimePath<java.util.Date> createdTimestamp = createDateTime("createdTimestamp", java.util.Date.class);

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final NumberPath<Integer> modifiedBy = createNumber("modifiedBy", Integer.class);

    public final DateTimePath<java.util.Date> modifiedTimestamp = createDateTime("modifiedTimestamp", java.util.Date.class);

    public final NumberPath<Integer> ownerId = createNumber("ownerId", Integer.class);

    public QBaseAuditableEntity(String variable) {
        super(BaseAuditableEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QBaseAuditableEntity(Path<? extends BaseAuditableEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseAuditableEntity(PathMetadata metadata) {
        super(BaseAuditableEntity.class, metadata);
    }

}
