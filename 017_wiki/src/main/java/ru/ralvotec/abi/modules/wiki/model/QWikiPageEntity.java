/*
 * Querydsl metamodel for WikiPageEntity, giving a typed path per property. With these paths a
 * query such as wikiPageEntity.parentPagePath.eq(p).and(wikiPageEntity.name.eq(n)) can find a page
 * by its two path parts. The id and audit paths are borrowed from the QBaseAuditableEntity in
 * _super, built over this path. The page's own paths (content, format, linked, name,
 * parentPagePath and title) are created here.
 */
package ru.ralvotec.abi.modules.wiki.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;

public class QWikiPageEntity extends EntityPathBase<WikiPageEntity> {

	private static final long serialVersionUID = 1853758868L;

	public static final QWikiPageEntity wikiPageEntity = new QWikiPageEntity("wikiPageEntity");

	/**
	 * Declared before every field that reads from it, since initialisers run from top to bottom.
	 */
	public final QBaseAuditableEntity _super = new QBaseAuditableEntity(this);

	public final StringPath content = createString("content");

	public final NumberPath<Integer> createdBy = _super.createdBy;

	public final DateTimePath<Date> createdTimestamp = _super.createdTimestamp;

	/**
	 * Enum path whose comparisons take WikiPageFormat constants.
	 */
	public final EnumPath<WikiPageFormat> format = createEnum("format", WikiPageFormat.class);

	//inherited
	public final NumberPath<Integer> id = _super.id;

	public final BooleanPath linked = createBoolean("linked");

	public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

	public final DateTimePath<Date> modifiedTimestamp = _super.modifiedTimestamp;

	public final StringPath name = createString("name");

	//inherited
	public final NumberPath<Integer> ownerId = _super.ownerId;

	public final StringPath parentPagePath = createString("parentPagePath");

	public final StringPath title = createString("title");

	public QWikiPageEntity(String variable) {
		super(WikiPageEntity.class, PathMetadataFactory.forVariable(variable));
	}

	public QWikiPageEntity(Path<? extends WikiPageEntity> path) {
		super(path.getType(), path.getMetadata());
	}

	public QWikiPageEntity(PathMetadata metadata) {
		super(WikiPageEntity.class, metadata);
	}

}
