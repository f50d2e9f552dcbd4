/*
 * Gives each distinct model, by equals and hashCode, a sequential integer key the first time it is
 * seen. For example, models A, B, A get keys 0, 1, 0.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class GeneratedKeyProvider<T> implements Function<T, Object> {

	private int nextId = 0;
	
	private Map<T, Integer> modelsKeys = new HashMap<>();
	
	@Override
	public Object apply(T model) {
		
		if (!modelsKeys.containsKey(model))
			modelsKeys.put(model, nextId++);
		
		return modelsKeys.get(model);
	}

	
}
