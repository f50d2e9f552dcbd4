/*
 * Querydsl path type for the Interface entity. Its fields are typed paths used to build queries,
 * with interface$ as the default root variable and classIdResource as a nested path into the
 * related ClassIdResource.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QInterface is a Querydsl query type for Interface
 */
public class QInterface extends EntityPathBase<Interface> {

    private static final long serialVersionUID = 1L;

    /**
     * Named interface$ because interface is a Java keyword; a query that needs a second alias
     * creates another QInterface with its own variable.
     */
    public static final QInterface interface$ = new QInterface("interface$");

    public final QClassIdResource classIdResource = new QClassIdResource(forProperty("classIdResource"));

    public final StringPath description = createString("description");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final NumberPath<Integer> kind = createNumber("kind", Integer.class);

    public QInterface(String variable) {
        super(Interface.class, PathMetadataFactory.forVariable(variable));
    }

    public QInterface(Path<? extends Interface> path) {
        super(path.getType(), path.getMetadata());
    }

    public QInterface(PathMetadata metadata) {
        super(Interface.class, metadata);
    }

}
