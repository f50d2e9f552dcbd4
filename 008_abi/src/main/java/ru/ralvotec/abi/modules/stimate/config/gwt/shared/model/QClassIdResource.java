/*
 * Querydsl query type for ClassIdResource. It exposes the Integer properties d1 to d4 and id as
 * numeric paths, so queries can filter and sort on them with type checking. The static
 * classIdResource instance is the default root. The three constructors build roots from a variable
 * name, an existing path or path metadata.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;

/**
 * QClassIdResource is a Querydsl query type for ClassIdResource
 */
public class QClassIdResource extends EntityPathBase<ClassIdResource> {

    private static final long serialVersionUID = 1795622391L;

    public static final QClassIdResource classIdResource = new QClassIdResource("classIdResource");

    public final NumberPath<Integer> d1 = createNumber("d1", Integer.class);

    public final NumberPath<Integer> d2 = createNumber("d2", Integer.class);

    public final NumberPath<Integer> d3 = createNumber("d3", Integer.class);

    public final NumberPath<Integer> d4 = createNumber("d4", Integer.class);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public QClassIdResource(String variable) {
        super(ClassIdResource.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes both the type and the metadata from the given path, so the result may refer to a
     * subtype of ClassIdResource.
     */
    public QClassIdResource(Path<? extends ClassIdResource> path) {
        super(path.getType(), path.getMetadata());
    }

    public QClassIdResource(PathMetadata metadata) {
        super(ClassIdResource.class, metadata);
    }

}
