/*
 * Querydsl metamodel for WikiFileEntity, giving each entity property a typed path so queries can
 * be written as, for example, wikiFileEntity.path.eq(p). Audit and id paths are not created here;
 * they are reused from the QBaseAuditableEntity held in _super, which is built over this same path
 * so they resolve against the same variable. The static instance uses the alias "wikiFileEntity",
 * and the three constructors let callers choose another alias, wrap an existing path or supply
 * metadata directly.
 */
package ru.ralvotec.abi.modules.wiki.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ArrayPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;

public class QWikiFileEntity extends EntityPathBase<WikiFileEntity> {

	private static final long serialVersionUID = -1926690111L;

	public static final QWikiFileEntity wikiFileEntity = new QWikiFileEntity("wikiFileEntity");

	/**
	 * _super must stay above the fields that copy from it: field initialisers run in textual
	 * order, so moving it down would leave those fields null.
	 */
	public final QBaseAuditableEntity _super = new QBaseAuditableEntity(this);

	public final NumberPath<Integer> createdBy = _super.createdBy;

	public final DateTimePath<Date> createdTimestamp = _super.createdTimestamp;

	public final ArrayPath<byte[], Byte> data = createArray("data", byte[].class);

	//inherited
	public final NumberPath<Integer> id = _super.id;

	public final StringPath mimeType = createString("mimeType");

	public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

	public final DateTimePath<Date> modifiedTimestamp = _super.modifiedTimestamp;

	//inherited
	public final NumberPath<Integer> ownerId = _super.ownerId;

	public final StringPath path = createString("path");

	public final StringPath title = createString("title");

	public QWikiFileEntity(String variable) {
		super(WikiFileEntity.class, PathMetadataFactory.forVariable(variable));
	}

	public QWikiFileEntity(Path<? extends WikiFileEntity> path) {
		super(path.getType(), path.getMetadata());
	}

	public QWikiFileEntity(PathMetadata metadata) {
		super(WikiFileEntity.class, metadata);
	}

}
