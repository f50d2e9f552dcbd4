/*
 * Querydsl path type for StimateSharedUserEntity. The audit and identity paths come from a
 * QBaseAuditableEntity built on this same path and are copied into fields of the same names, so
 * queries can name them directly. Only username is declared by this entity itself. The static
 * instance uses the variable "stimateSharedUserEntity". The constructors take a variable name, an
 * existing path, or metadata.
 */
package ru.ralvotec.abi.modules.stimate.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

import ru.ralvotec.abi.data.model.QBaseAuditableEntity;

// @formatter:off
public class QStimateSharedUserEntity extends EntityPathBase<StimateSharedUserEntity> {

	private static final long serialVersionUID = 1649212639L;

	public static final QStimateSharedUserEntity stimateSharedUserEntity = new QStimateSharedUserEntity("stimateSharedUserEntity");

	/**
	 * Passing this roots the parent's paths at this entity, so createdBy, id, ownerId and the rest
	 * resolve against the same query alias.
	 */
	public final QBaseAuditableEntity _super = new QBaseAuditableEntity(this);

	// inherited
	public final NumberPath<Integer> createdBy = _super.createdBy;

	// inherited
	public final DateTimePath<Date> createdTimestamp = _super.createdTimestamp;

	// inherited
	public final NumberPath<Integer> id = _super.id;

	// inherited
	public final NumberPath<Integer> modifiedBy = _super.modifiedBy;

	// inherited
	public final DateTimePath<Date> modifiedTimestamp = _super.modifiedTimestamp;

	// inherited
	public final NumberPath<Integer> ownerId = _super.ownerId;

	/**
	 * The only path created here rather than copied from _super.
	 */
	public final StringPath username = createString("username");

	public QStimateSharedUserEntity(String variable) {
		super(StimateSharedUserEntity.class, PathMetadataFactory.forVariable(variable));
	}

	public QStimateSharedUserEntity(Path<? extends StimateSharedUserEntity> path) {
		super(path.getType(), path.getMetadata());
	}

	public QStimateSharedUserEntity(PathMetadata metadata) {
		super(StimateSharedUserEntity.class, metadata);
	}

}
//@formatter:on
