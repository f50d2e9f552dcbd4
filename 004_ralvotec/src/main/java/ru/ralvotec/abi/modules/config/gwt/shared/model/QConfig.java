/*
 * Querydsl path type for Config that exposes each field as a typed path, so queries can be built
 * without string field names.
 */
package ru.ralvotec.abi.modules.config.gwt.shared.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

import ru.ralvotec.abi.data.model.QBaseModel;

/**
 * QConfig is a Querydsl query type for Config
 */
public class QConfig extends EntityPathBase<Config> {

    private static final long serialVersionUID = -795590005L;

    /**
     * Shared root instance with the variable name "config", for queries that need only one alias.
     */
    public static final QConfig config = new QConfig("config");

    /**
     * Holds the paths inherited from the base model; id is taken from it rather than created here.
     */
    public final QBaseModel _super = new QBaseModel(this);

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final StringPath moduleId = createString("moduleId");

    public final StringPath paramId = createString("paramId");

    public final StringPath value = createString("value");

    /**
     * version is typed as a date-time path, so it supports date comparisons in queries.
     */
    public final DateTimePath<Date> version = createDateTime("version", Date.class);

    /**
     * Creates a root path with its own alias, for queries that join Config to itself.
     */
    public QConfig(String variable) {
        super(Config.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses another path's type and metadata, for example a path reached through an association.
     */
    public QConfig(Path<? extends Config> path) {
        super(path.getType(), path.getMetadata());
    }

    public QConfig(PathMetadata metadata) {
        super(Config.class, metadata);
    }

}
