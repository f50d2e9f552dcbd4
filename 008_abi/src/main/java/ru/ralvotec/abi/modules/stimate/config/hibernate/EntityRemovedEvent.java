/*
 * Wraps a deleted entity with the property values it had before deletion, keyed by property name,
 * built from two parallel arrays.
 */
package ru.ralvotec.abi.modules.stimate.config.hibernate;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;

public class EntityRemovedEvent extends EntityEvent {

	private final Map<String, Object> oldState;

	public EntityRemovedEvent(Identified entity, Object[] oldStates, String[] propertyNames) {
		super(entity);
		this.oldState = new HashMap<>(propertyNames.length);
		// oldStates must be at least as long as propertyNames, or indexing throws; if a name
		// repeats, the later value overwrites the earlier one.
		for (int i = 0; i < propertyNames.length; i++) {
			String propertyName = propertyNames[i];
			oldState.put(propertyName, oldStates[i]);
		}
	}

	public Map<String, Object> getOldState() {
		return oldState;
	}

}
