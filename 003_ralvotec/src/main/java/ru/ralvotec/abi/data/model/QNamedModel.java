/*
 * Querydsl path type for NamedModel that exposes its id and name as typed expressions, with
 * namedModel as the static default alias. It extends BeanPath, not EntityPathBase, so it is
 * reached from other paths rather than used as a query root.
 */
package ru.ralvotec.abi.data.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QNamedModel is a Querydsl query type for NamedModel
 */
public class QNamedModel extends BeanPath<NamedModel> {

    private static final long serialVersionUID = 1797464911L;

    public static final QNamedModel namedModel = new QNamedModel("namedModel");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath name = createString("name");

    public QNamedModel(String variable) {
        super(NamedModel.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies type and metadata from an existing path, such as one typed to a subtype.
     */
    public QNamedModel(Path<? extends NamedModel> path) {
        super(path.getType(), path.getMetadata());
    }

    public QNamedModel(PathMetadata metadata) {
        super(NamedModel.class, metadata);
    }

}
