/*
 * Querydsl query type over BaseModel: an entity path whose id is a numeric path usable in
 * predicates, for example baseModel.id.eq(5).
 */
package ru.ralvotec.abi.data.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;

/**
 * QBaseModel is a Querydsl query type for BaseModel
 */
public class QBaseModel extends EntityPathBase<BaseModel> {

    private static final long serialVersionUID = 1L;

    /**
     * Shared default instance, whose alias in queries is "baseModel".
     */
    public static final QBaseModel baseModel = new QBaseModel("baseModel");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public QBaseModel(String variable) {
        super(BaseModel.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes both type and metadata from another path, so a path to a BaseModel subtype keeps its
     * own type.
     */
    public QBaseModel(Path<? extends BaseModel> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseModel(PathMetadata metadata) {
        super(BaseModel.class, metadata);
    }

}
