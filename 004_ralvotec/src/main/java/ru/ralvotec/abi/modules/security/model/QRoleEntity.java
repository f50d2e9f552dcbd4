/*
 * Querydsl query type for RoleEntity, a PrincipalEntity subtype. The inherited audit, id and
 * permissions paths are read from a QPrincipalEntity built on this same path. Those paths and the
 * role's own paths (name, description, roleType, parentId, autoAssignable) therefore all resolve
 * against one query variable.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QRoleEntity is a Querydsl query type for RoleEntity
 */
@SuppressWarnings("serial")
public class QRoleEntity extends EntityPathBase<RoleEntity> {

    private static final long serialVersionUID = 663193179L;

    /**
     * Default instance with variable roleEntity; joining roles to roles needs a second instance
     * with another variable.
     */
    public static final QRoleEntity roleEntity = new QRoleEntity("roleEntity");

    public final QPrincipalEntity _super = new QPrincipalEntity(this);

    public final BooleanPath autoAssignable = createBoolean("autoAssignable");

    //inherited
    public final NumberPath<Integer> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<java.util.Date> createdTimestamp = _super.createdTimestamp;

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    //inherited
    public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

    //inherited
    public final DateTimePath<java.util.Date> modifiedTimestamp = _super.modifiedTimestamp;

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    /**
     * parentId is a plain Integer path, not an entity path, so comparing it with another role's id
     * needs a second QRoleEntity instance.
     */
    public final NumberPath<Integer> parentId = createNumber("parentId", Integer.class);

    //inherited
    public final SetPath<PermissionAssociationEntity, QPermissionAssociationEntity> permissions = _super.permissions;

    /**
     * Enum path over RoleType, so predicates compare it against the Super, Standard or Readonly
     * constants.
     */
    public final EnumPath<RoleType> roleType = createEnum("roleType", RoleType.class);

    public QRoleEntity(String variable) {
        super(RoleEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QRoleEntity(Path<? extends RoleEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QRoleEntity(PathMetadata metadata) {
        super(RoleEntity.class, metadata);
    }

}
