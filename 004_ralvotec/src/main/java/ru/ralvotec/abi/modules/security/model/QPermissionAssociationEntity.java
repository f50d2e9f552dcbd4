/*
 * Querydsl query type for PermissionAssociationEntity. It has direct paths for denied, principalId
 * and resourceId, the id from BaseModel, and a nested path to the secured operation. Whether the
 * nested path exists depends on the inits given to the last constructor, which every other
 * constructor reaches.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.data.model.QBaseModel;

/**
 * QPermissionAssociationEntity is a Querydsl query type for PermissionAssociationEntity
 */
public class QPermissionAssociationEntity extends EntityPathBase<PermissionAssociationEntity> {

    private static final long serialVersionUID = -494738541L;

    /**
     * Used unchanged by the variable constructor, so the static instance below gets its operation
     * path.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QPermissionAssociationEntity permissionAssociationEntity = new QPermissionAssociationEntity("permissionAssociationEntity");

    public final QBaseModel _super = new QBaseModel(this);

    public final BooleanPath denied = createBoolean("denied");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final QSecuredOperationEntity operation;

    public final NumberPath<Integer> principalId = createNumber("principalId", Integer.class);

    public final StringPath resourceId = createString("resourceId");

    public QPermissionAssociationEntity(String variable) {
        this(PermissionAssociationEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QPermissionAssociationEntity(Path<? extends PermissionAssociationEntity> path) {
        // For a path nested inside another query, the inits come from PathInits.getFor, so deep
        // nesting can leave operation null.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QPermissionAssociationEntity(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QPermissionAssociationEntity(PathMetadata metadata, PathInits inits) {
        this(PermissionAssociationEntity.class, metadata, inits);
    }

    public QPermissionAssociationEntity(Class<? extends PermissionAssociationEntity> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Creates the operation path only when the inits include "operation". Otherwise the field
        // stays null, and the operation's properties cannot be reached through this instance.
        this.operation = inits.isInitialized("operation") ? new QSecuredOperationEntity(forProperty("operation")) : null;
    }

}
