/*
 * Querydsl path type for the embeddable StimateConfigKey, exposing its id and name as string paths
 * for queries. The static instance roots paths at the variable "stimateConfigKey". The metadata
 * constructor lets an owning entity path, such as QStimateUserAuthnDetailsEntity's config, nest
 * this key under its own property.
 */
package ru.ralvotec.abi.modules.stimate.security.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.StringPath;

// @formatter:off
public class QStimateConfigKey extends BeanPath<StimateConfigKey> {

	private static final long serialVersionUID = -1958550991L;

	public static final QStimateConfigKey stimateConfigKey = new QStimateConfigKey("stimateConfigKey");

	public final StringPath id = createString("id");

	public final StringPath name = createString("name");

	public QStimateConfigKey(String variable) {
		super(StimateConfigKey.class, PathMetadataFactory.forVariable(variable));
	}

	public QStimateConfigKey(Path<? extends StimateConfigKey> path) {
		super(path.getType(), path.getMetadata());
	}

	public QStimateConfigKey(PathMetadata metadata) {
		super(StimateConfigKey.class, metadata);
	}

}
//@formatter:on
