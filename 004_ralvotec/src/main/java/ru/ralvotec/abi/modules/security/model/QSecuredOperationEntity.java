/*
 * Querydsl query type for SecuredOperationEntity, with string paths for its resourceClass and
 * operation columns. Its audit and id paths are taken from a QBaseAuditableEntity built on this
 * same path, so every path resolves against one query variable.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;

/**
 * QSecuredOperationEntity is a Querydsl query type for SecuredOperationEntity
 */
@SuppressWarnings("serial")
public class QSecuredOperationEntity extends EntityPathBase<SecuredOperationEntity> {

    private static final long serialVersionUID = 549720063L;

    /**
     * Default instance with variable securedOperationEntity, enough when the query uses a single
     * alias.
     */
    public static final QSecuredOperationEntity securedOperationEntity = new QSecuredOperationEntity("securedOperationEntity");

    public final QBaseAuditableEntity _super = new QBaseAuditableEntity(this);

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

    /**
     * SecuredOperationEntity.getCode is not a mapped field, so a lookup by code must match the two
     * paths separately. For example, the code Invoice:read becomes resourceClass equal to Invoice
     * and operation equal to read.
     */
    public final StringPath operation = createString("operation");

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    public final StringPath resourceClass = createString("resourceClass");

    public QSecuredOperationEntity(String variable) {
        super(SecuredOperationEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QSecuredOperationEntity(Path<? extends SecuredOperationEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSecuredOperationEntity(PathMetadata metadata) {
        super(SecuredOperationEntity.class, metadata);
    }

}
