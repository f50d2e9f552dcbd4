/*
 * Querydsl query type for DocumentsProviderStateEntity: each public field is a typed path for
 * building queries over the entity's data, lastIndexed and type properties, with id taken from the
 * base model.
 */
package ru.ralvotec.abi.modules.search.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.data.model.QBaseModel;

/**
 * QDocumentsProviderStateEntity is a Querydsl query type for DocumentsProviderStateEntity
 */
public class QDocumentsProviderStateEntity extends EntityPathBase<DocumentsProviderStateEntity> {

    private static final long serialVersionUID = 1943980421L;

    /**
     * Shared default instance; its variable name serves as the alias in queries built from it.
     */
    public static final QDocumentsProviderStateEntity documentsProviderStateEntity = new QDocumentsProviderStateEntity("documentsProviderStateEntity");

    /**
     * Holds the paths of the inherited base model; id is reused from it, so both refer to the same
     * property.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath data = createString("data");

    //inherited
    public final NumberPath<Integer> id = _super.id;

    public final DateTimePath<java.util.Date> lastIndexed = createDateTime("lastIndexed", java.util.Date.class);

    public final StringPath type = createString("type");

    /**
     * Creates a root path aliased by the given variable name.
     */
    public QDocumentsProviderStateEntity(String variable) {
        super(DocumentsProviderStateEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies the type and metadata of an existing path.
     */
    public QDocumentsProviderStateEntity(Path<? extends DocumentsProviderStateEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Wraps metadata built elsewhere, with the entity class as the type.
     */
    public QDocumentsProviderStateEntity(PathMetadata metadata) {
        super(DocumentsProviderStateEntity.class, metadata);
    }

}
