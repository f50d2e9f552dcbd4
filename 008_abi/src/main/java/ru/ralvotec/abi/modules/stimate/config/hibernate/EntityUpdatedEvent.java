package ru.ralvotec.abi.modules.stimate.config.hibernate;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;

/**
 * Carries the entity's state before and after an update, keyed by property name.
 */
public class EntityUpdatedEvent extends EntityEvent {

	private final Map<String, Object> oldState;
	private final Map<String, Object> newState;

	/**
	 * Both state arrays are read by the index of propertyNames. Hibernate gives no old state for
	 * a detached entity; it then maps every property to null.
	 */
	public EntityUpdatedEvent(Identified entity, Object[] oldStates, Object[] newStates, String[] propertyNames) {
		super(entity);
		this.oldState = new HashMap<>(propertyNames.length);
		this.newState = new HashMap<>(propertyNames.length);
		for (int i = 0; i < propertyNames.length; i++) {
			String propertyName = propertyNames[i];
			oldState.put(propertyName, oldStates != null ? oldStates[i] : null);
			newState.put(propertyName, newStates[i]);
		}
	}

	public Map<String, Object> getOldState() {
		return oldState;
	}

	public Map<String, Object> getNewState() {
		return newState;
	}

}
