/*
 * Querydsl query type for PrincipalEntity, whose path fields build typed predicates and
 * projections over the entity's properties. The audit and id paths come from a
 * QBaseAuditableEntity built on this same path, so they resolve against this query variable, while
 * permissions is the entity's own set path.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;

/**
 * QPrincipalEntity is a Querydsl query type for PrincipalEntity
 */
@SuppressWarnings("serial")
public class QPrincipalEntity extends EntityPathBase<PrincipalEntity> {

    private static final long serialVersionUID = 1219931279L;

    /**
     * Shared default instance whose query variable is principalEntity; create another instance
     * with a different variable when the entity appears twice in one query.
     */
    public static final QPrincipalEntity principalEntity = new QPrincipalEntity("principalEntity");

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

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    /**
     * Element paths use PathInits.DIRECT2, so each QPermissionAssociationEntity reached through
     * this set gets its nested association paths pre-created.
     */
    public final SetPath<PermissionAssociationEntity, QPermissionAssociationEntity> permissions = this.<PermissionAssociationEntity, QPermissionAssociationEntity>createSet("permissions", PermissionAssociationEntity.class, QPermissionAssociationEntity.class, PathInits.DIRECT2);

    public QPrincipalEntity(String variable) {
        super(PrincipalEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Keeps the given path's type and metadata; QRoleEntity and QUserEntity pass themselves here
     * to get their inherited paths.
     */
    public QPrincipalEntity(Path<? extends PrincipalEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QPrincipalEntity(PathMetadata metadata) {
        super(PrincipalEntity.class, metadata);
    }

}
