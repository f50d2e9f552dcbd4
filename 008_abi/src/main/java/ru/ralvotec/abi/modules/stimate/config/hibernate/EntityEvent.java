/*
 * Base event holding the affected entity, which the created and removed events extend with
 * name-keyed property snapshots.
 */
package ru.ralvotec.abi.modules.stimate.config.hibernate;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;

public class EntityEvent {

	private final Identified entity;
	
	public EntityEvent(Identified entity){
		this.entity = entity;
	}
	
	public Identified getEntity() {
		return entity;
	}
	
}
