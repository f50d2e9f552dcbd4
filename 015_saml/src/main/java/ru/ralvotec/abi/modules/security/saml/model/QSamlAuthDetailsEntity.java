/*
 * Querydsl query type for SamlAuthDetailsEntity, giving typed paths for building queries over SAML
 * authentication details. Its own columns idp, subjectNameFormat and subjectNameValue are created
 * here as string paths. The inherited properties come from a QUserAuthnDetailsEntity built on the
 * same type, metadata and inits, so both objects refer to the same expressions. Every constructor
 * chains to the three-argument one.
 */
package ru.ralvotec.abi.modules.security.saml.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.modules.security.model.QUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.QUserEntity;

/**
 * QSamlAuthDetailsEntity is a Querydsl query type for SamlAuthDetailsEntity
 */
public class QSamlAuthDetailsEntity extends EntityPathBase<SamlAuthDetailsEntity> {

    private static final long serialVersionUID = 667320391L;

    /**
     * Default initialization depth for referenced entity paths, such as user, when a constructor
     * is not given explicit inits.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Ready-made root instance with the variable name samlAuthDetailsEntity, for queries that need
     * no alias.
     */
    public static final QSamlAuthDetailsEntity samlAuthDetailsEntity = new QSamlAuthDetailsEntity("samlAuthDetailsEntity");

    public final QUserAuthnDetailsEntity _super;

    //inherited
    public final StringPath data;

    //inherited
    public final BooleanPath enabled;

    public final StringPath idp = createString("idp");

    //inherited
    public final NumberPath<Integer> id;

    public final StringPath subjectNameFormat = createString("subjectNameFormat");

    public final StringPath subjectNameValue = createString("subjectNameValue");

    //inherited
    public final StringPath type;

    public final QUserEntity user;

    public QSamlAuthDetailsEntity(String variable) {
        this(SamlAuthDetailsEntity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSamlAuthDetailsEntity(Path<? extends SamlAuthDetailsEntity> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QSamlAuthDetailsEntity(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QSamlAuthDetailsEntity(PathMetadata metadata, PathInits inits) {
        this(SamlAuthDetailsEntity.class, metadata, inits);
    }

    public QSamlAuthDetailsEntity(Class<? extends SamlAuthDetailsEntity> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // The parent query type must be built before the inherited fields below are copied from
        // it; otherwise they would be read from a null reference.
        this._super = new QUserAuthnDetailsEntity(type, metadata, inits);
        this.data = _super.data;
        this.enabled = _super.enabled;
        this.id = _super.id;
        this.type = _super.type;
        this.user = _super.user;
    }

}
