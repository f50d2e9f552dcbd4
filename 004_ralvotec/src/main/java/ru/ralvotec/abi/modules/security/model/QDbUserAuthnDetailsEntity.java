/*
 * Querydsl query type for DbUserAuthnDetailsEntity. The password and username paths are created
 * directly. The data, enabled, id, type and user paths are taken from a QUserAuthnDetailsEntity
 * built over the same metadata, so both objects refer to one query root. Every constructor leads
 * into the three-argument one, whose inits decide which nested entity paths exist.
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

/**
 * QDbUserAuthnDetailsEntity is a Querydsl query type for DbUserAuthnDetailsEntity
 */
public class QDbUserAuthnDetailsEntity extends EntityPathBase<DbUserAuthnDetailsEntity> {

    private static final long serialVersionUID = -184494390L;

    /**
     * Default inits used when a caller supplies none; for a nested path, PathInits.getFor derives
     * that path's inits from these.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QDbUserAuthnDetailsEntity dbUserAuthnDetailsEntity = new QDbUserAuthnDetailsEntity("dbUserAuthnDetailsEntity");

    public final QUserAuthnDetailsEntity _super;

    //inherited
    public final StringPath data;

    public final StringPath password = createString("password");

    //inherited
    public final BooleanPath enabled;

    //inherited
    public final NumberPath<Integer> id;

    //inherited
    public final StringPath type;

    //inherited
    public final QUserEntity user;

    public final StringPath username = createString("username");

    public QDbUserAuthnDetailsEntity(String variable) {
        this(DbUserAuthnDetailsEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QDbUserAuthnDetailsEntity(Path<? extends DbUserAuthnDetailsEntity> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QDbUserAuthnDetailsEntity(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QDbUserAuthnDetailsEntity(PathMetadata metadata, PathInits inits) {
        this(DbUserAuthnDetailsEntity.class, metadata, inits);
    }

    /**
     * Field initialisers such as password run after super returns and before this body. The
     * inherited final fields are assigned here because _super needs this constructor's type,
     * metadata and inits.
     */
    public QDbUserAuthnDetailsEntity(Class<? extends DbUserAuthnDetailsEntity> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this._super = new QUserAuthnDetailsEntity(type, metadata, inits);
        this.data = _super.data;
        this.enabled = _super.enabled;
        this.id = _super.id;
        this.type = _super.type;
        this.user = _super.user;
    }

}
