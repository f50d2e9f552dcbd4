/*
 * Querydsl path type for StimateUserAuthnDetailsEntity. Paths shared with the parent entity come
 * from a QUserAuthnDetailsEntity built with the same type, metadata and inits. The constructor
 * copies them into local fields, so data, enabled, id, type and user can be used directly. The
 * entity's own columns are defaultWorkplace, lastUsedWorkplace and stimateUserId, plus the
 * embedded config key. Every constructor ends in the five-argument one, and the shorter ones
 * derive their inits from DIRECT2.
 */
package ru.ralvotec.abi.modules.stimate.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.modules.security.model.QUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.QUserEntity;

// @formatter:off
public class QStimateUserAuthnDetailsEntity extends EntityPathBase<StimateUserAuthnDetailsEntity> {

	private static final long serialVersionUID = -129655850L;

	/**
	 * Constructors that take no inits of their own start from this setting. Those that take a path
	 * or metadata pass it through PathInits.getFor with the path's metadata.
	 */
	private static final PathInits INITS = PathInits.DIRECT2;

	public static final QStimateUserAuthnDetailsEntity stimateUserAuthnDetailsEntity = new QStimateUserAuthnDetailsEntity("stimateUserAuthnDetailsEntity");

	public final QUserAuthnDetailsEntity _super;

	public final QStimateConfigKey config;

	// inherited
	public final StringPath data;

	public final StringPath defaultWorkplace = createString("defaultWorkplace");

	// inherited
	public final BooleanPath enabled;

	// inherited
	public final NumberPath<Integer> id;

	public final StringPath lastUsedWorkplace = createString("lastUsedWorkplace");

	public final NumberPath<Integer> stimateUserId = createNumber("stimateUserId", Integer.class);

	// inherited
	public final StringPath type;

	// inherited
	public final QUserEntity user;

	public QStimateUserAuthnDetailsEntity(String variable) {
		this(StimateUserAuthnDetailsEntity.class, PathMetadataFactory.forVariable(variable), INITS);
	}

	public QStimateUserAuthnDetailsEntity(Path<? extends StimateUserAuthnDetailsEntity> path) {
		this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
	}

	public QStimateUserAuthnDetailsEntity(PathMetadata metadata) {
		this(metadata, PathInits.getFor(metadata, INITS));
	}

	public QStimateUserAuthnDetailsEntity(PathMetadata metadata, PathInits inits) {
		this(StimateUserAuthnDetailsEntity.class, metadata, inits);
	}

	public QStimateUserAuthnDetailsEntity(Class<? extends StimateUserAuthnDetailsEntity> type, PathMetadata metadata, PathInits inits) {
		super(type, metadata, inits);
		// This must be built before the copies below, because each copied field reads from it.
		this._super = new QUserAuthnDetailsEntity(type, metadata, inits);
		// config is null whenever the inits do not mark it as initialized, so code using this path
		// has to check before dereferencing.
		this.config = inits.isInitialized("config") ? new QStimateConfigKey(forProperty("config")) : null;
		this.data = _super.data;
		this.enabled = _super.enabled;
		this.id = _super.id;
		this.type = _super.type;
		this.user = _super.user;
	}

}
//@formatter:on
