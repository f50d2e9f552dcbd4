/*
 * Querydsl query type for UserEntity, a PrincipalEntity subtype. Its audit, id and permissions
 * paths come from a QPrincipalEntity built on this same path. The user's own paths cover email,
 * name and enabled, plus three collections: a set of authentication details and lists of groups
 * and roles. Collection paths are meant for joins or any and contains predicates, not for direct
 * comparison.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QUserEntity is a Querydsl query type for UserEntity
 */
@SuppressWarnings("serial")
public class QUserEntity extends EntityPathBase<UserEntity> {

    private static final long serialVersionUID = 771644912L;

    /**
     * Default instance with variable userEntity; use a separately named instance when users are
     * joined to users.
     */
    public static final QUserEntity userEntity = new QUserEntity("userEntity");

    public final QPrincipalEntity _super = new QPrincipalEntity(this);

    /**
     * Set path over the user's authentication details; the DIRECT2 setting passed here decides
     * whether each element's nested user path is created.
     */
    public final SetPath<UserAuthnDetailsEntity, QUserAuthnDetailsEntity> authentications = this.<UserAuthnDetailsEntity, QUserAuthnDetailsEntity>createSet("authentications", UserAuthnDetailsEntity.class, QUserAuthnDetailsEntity.class, PathInits.DIRECT2);

    //inherited
    public final NumberPath<Integer> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<java.util.Date> createdTimestamp = _super.createdTimestamp;

    public final StringPath email = createString("email");

    public final BooleanPath enabled = createBoolean("enabled");

    /**
     * groups and roles are list paths, so besides joins they also allow index access such as
     * groups.get(0).
     */
    public final ListPath<GroupEntity, QGroupEntity> groups = this.<GroupEntity, QGroupEntity>createList("groups", GroupEntity.class, QGroupEntity.class, PathInits.DIRECT2);

    //inherited
    public final NumberPath<Integer> id = _super.id;

    //inherited
    public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

    //inherited
    public final DateTimePath<java.util.Date> modifiedTimestamp = _super.modifiedTimestamp;

    public final StringPath name = createString("name");

    //inherited
    public final NumberPath<Integer> ownerId = _super.ownerId;

    //inherited
    public final SetPath<PermissionAssociationEntity, QPermissionAssociationEntity> permissions = _super.permissions;

    /**
     * Elements are QRoleEntity, so after joining this list, filters on roleType or autoAssignable
     * can be applied to each joined role.
     */
    public final ListPath<RoleEntity, QRoleEntity> roles = this.<RoleEntity, QRoleEntity>createList("roles", RoleEntity.class, QRoleEntity.class, PathInits.DIRECT2);

    public QUserEntity(String variable) {
        super(UserEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QUserEntity(Path<? extends UserEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QUserEntity(PathMetadata metadata) {
        super(UserEntity.class, metadata);
    }

}
