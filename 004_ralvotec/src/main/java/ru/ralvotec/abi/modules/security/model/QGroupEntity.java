/*
 * Querydsl query type for GroupEntity. The audit fields, id, ownerId and the permissions set come
 * from a QPrincipalEntity built on this root. The description, name, parentId and roles list paths
 * are declared here. All of these paths resolve against the one GroupEntity alias given to the
 * constructor.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QGroupEntity is a Querydsl query type for GroupEntity
 */
public class QGroupEntity extends EntityPathBase<GroupEntity> {

    private static final long serialVersionUID = 397906208L;

    public static final QGroupEntity groupEntity = new QGroupEntity("groupEntity");

    /**
     * Must stay above the inherited fields. Initialisers run in declaration order, so moving this
     * below them would copy paths from a null _super and throw a NullPointerException.
     */
    public final QPrincipalEntity _super = new QPrincipalEntity(this);

    //inherited
    public final NumberPath<Integer> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<Date> createdTimestamp = _super.createdTimestamp;

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    //inherited
    public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

    //inherited
    public final DateTimePath<Date> modifiedTimestamp = _super.modifiedTimestamp;

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    public final NumberPath<Integer> parentId = createNumber("parentId", Integer.class);

    //inherited
    public final SetPath<PermissionAssociationEntity, QPermissionAssociationEntity> permissions = _super.permissions;

    /**
     * Roles list path whose element paths are QRoleEntity instances created with DIRECT2 inits.
     */
    public final ListPath<RoleEntity, QRoleEntity> roles = this.<RoleEntity, QRoleEntity>createList("roles", RoleEntity.class, QRoleEntity.class, PathInits.DIRECT2);

    public QGroupEntity(String variable) {
        super(GroupEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes the type and metadata from an existing path, so a path typed to a GroupEntity subtype
     * keeps its own type.
     */
    public QGroupEntity(Path<? extends GroupEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QGroupEntity(PathMetadata metadata) {
        super(GroupEntity.class, metadata);
    }

}
