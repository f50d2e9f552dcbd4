/*
 * Wraps a newly inserted entity with its property values, keyed by property name, by pairing two
 * parallel arrays index by index.
 */
package ru.ralvotec.abi.modules.stimate.config.hibernate;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;

public class EntityCreatedEvent extends EntityEvent {

	private final Map<String, Object> state;
	
	public EntityCreatedEvent(Identified entity, Object[] states, String[] propertyNames) {
		super(entity);
		state = new HashMap<>(propertyNames.length);
		// states must hold at least as many entries as propertyNames or indexing throws; a
		// repeated name keeps its last value.
		for (int i = 0; i < propertyNames.length; i++) {
			String propertyName = propertyNames[i];
			state.put(propertyName, states[i]);
		}
	}

	public Map<String, Object> getState() {
		return state;
	}
	
	

}
