/*
 * Querydsl query type for CustomSecurityObjectEntity, with typed description and name paths and
 * the id taken from BaseModel, used to build queries over that entity.
 */
package ru.ralvotec.abi.modules.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.data.model.QBaseModel;

/**
 * QCustomSecurityObjectEntity is a Querydsl query type for CustomSecurityObjectEntity
 */
public class QCustomSecurityObjectEntity extends EntityPathBase<CustomSecurityObjectEntity> {

    private static final long serialVersionUID = -1266535723L;

    /**
     * Shared instance aliased by its variable name, for single-reference queries.
     */
    public static final QCustomSecurityObjectEntity customSecurityObjectEntity = new QCustomSecurityObjectEntity("customSecurityObjectEntity");

    /**
     * Creates BaseModel's paths on this root so that id points into the same entity.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final StringPath name = createString("name");

    public QCustomSecurityObjectEntity(String variable) {
        super(CustomSecurityObjectEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing path, so a subtype path keeps its own type.
     */
    public QCustomSecurityObjectEntity(Path<? extends CustomSecurityObjectEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QCustomSecurityObjectEntity(PathMetadata metadata) {
        super(CustomSecurityObjectEntity.class, metadata);
    }

}
