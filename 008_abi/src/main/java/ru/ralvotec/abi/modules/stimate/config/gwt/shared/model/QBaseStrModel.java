/*
 * Querydsl query type for BaseStrModel that exposes its stringValue property as a typed path for
 * building queries. The shared static instance uses the variable name baseStrModel. The
 * constructors let callers create aliased roots or paths nested under another path.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.StringPath;

/*******************************************************************************
 * Querydsl query type for BaseStrModel
 ******************************************************************************/
@SuppressWarnings("all")
public class QBaseStrModel extends EntityPathBase<BaseStrModel> {

    private static final long serialVersionUID = -1966741229L;

    /**
     * Reuse this instance for ordinary queries. Create a new one with another variable name when
     * the entity appears twice in one query, for example in a self join.
     */
    public static final QBaseStrModel baseStrModel = new QBaseStrModel("baseStrModel");

    public final StringPath stringValue = createString("stringValue");

    public QBaseStrModel(String variable) {
        super(BaseStrModel.class, PathMetadataFactory.forVariable(variable));
    }

    public QBaseStrModel(Path<? extends BaseStrModel> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseStrModel(PathMetadata metadata) {
        super(BaseStrModel.class, metadata);
    }

}
