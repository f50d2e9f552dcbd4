/*
 * Querydsl query type for CustomSecuredOperationEntity, giving typed paths to its description and
 * name, plus the id inherited from BaseModel, for building query predicates.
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
 * QCustomSecuredOperationEntity is a Querydsl query type for CustomSecuredOperationEntity
 */
public class QCustomSecuredOperationEntity extends EntityPathBase<CustomSecuredOperationEntity> {

    private static final long serialVersionUID = -351659184L;

    /**
     * Default instance whose alias is the variable name, for queries that need only one reference
     * to the entity.
     */
    public static final QCustomSecuredOperationEntity customSecuredOperationEntity = new QCustomSecuredOperationEntity("customSecuredOperationEntity");

    /**
     * BaseModel's paths, created on this root, so the inherited id resolves against the same
     * entity.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath description = createString("description");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final StringPath name = createString("name");

    public QCustomSecuredOperationEntity(String variable) {
        super(CustomSecuredOperationEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Keeps the existing path's type and metadata, so the new paths share that path's root.
     */
    public QCustomSecuredOperationEntity(Path<? extends CustomSecuredOperationEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QCustomSecuredOperationEntity(PathMetadata metadata) {
        super(CustomSecuredOperationEntity.class, metadata);
    }

}
