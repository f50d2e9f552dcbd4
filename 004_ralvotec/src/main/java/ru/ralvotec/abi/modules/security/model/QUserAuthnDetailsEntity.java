/*
 * Querydsl query type for UserAuthnDetailsEntity, with paths for its data, type and enabled
 * fields. Its id comes from a QBaseModel built on this same path, and a nested QUserEntity path
 * leads to the owning user. Every constructor funnels into the last one, which uses a PathInits
 * setting to decide whether the user path is created.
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
 * QUserAuthnDetailsEntity is a Querydsl query type for UserAuthnDetailsEntity
 */
@SuppressWarnings("serial")
public class QUserAuthnDetailsEntity extends EntityPathBase<UserAuthnDetailsEntity> {

    private static final long serialVersionUID = 1684734252L;

    /**
     * DIRECT2 includes the user property, so root instances such as the static one always have a
     * user path.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QUserAuthnDetailsEntity userAuthnDetailsEntity = new QUserAuthnDetailsEntity("userAuthnDetailsEntity");

    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath data = createString("data");

    public final BooleanPath enabled = createBoolean("enabled");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final StringPath type = createString("type");

    public final QUserEntity user;

    public QUserAuthnDetailsEntity(String variable) {
        this(UserAuthnDetailsEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QUserAuthnDetailsEntity(Path<? extends UserAuthnDetailsEntity> path) {
        // PathInits.getFor keeps INITS only when the metadata is a root; a nested property path
        // gets a lighter setting, under which user can be null.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QUserAuthnDetailsEntity(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QUserAuthnDetailsEntity(PathMetadata metadata, PathInits inits) {
        this(UserAuthnDetailsEntity.class, metadata, inits);
    }

    public QUserAuthnDetailsEntity(Class<? extends UserAuthnDetailsEntity> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // user is null when inits does not name it, so code navigating user through a nested
        // instance must check for null first.
        this.user = inits.isInitialized("user") ? new QUserEntity(forProperty("user")) : null;
    }

}
