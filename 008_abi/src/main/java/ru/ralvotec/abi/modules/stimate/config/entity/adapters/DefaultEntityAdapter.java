/*
 * Spring-managed, lazily created adapter for any Identified entity type that adds nothing of its
 * own and takes all conversion behaviour from BaseEntityAdapter.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.adapters;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;
import ru.ralvotec.abi.modules.stimate.config.service.RecordValuesDatasourceService;

@Component
@Lazy
public class DefaultEntityAdapter<T extends Identified> extends BaseEntityAdapter<T> {

	/**
	 * Constructor injection passes the metadata provider, application context and record-values
	 * service straight to the base class; no extra state is kept here.
	 */
	@Autowired
	public DefaultEntityAdapter(EntityMetadataProvider entityMetadataService, ApplicationContext applicationContext, RecordValuesDatasourceService recordValuesDatasourceService) {
		super(entityMetadataService, applicationContext, recordValuesDatasourceService);

	}
}
