/*
 * Declares comparing two entity states, held as String-to-Object maps, into a list of property
 * path strings. It also declares rendering a state of an Identified class as a String limited to
 * given paths.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;

public interface EntityStateService {
    List<String> defineDifferentPropertyPaths(Map<String, Object> oldEntityState, Map<String, Object> newEntityState);

    String stateToString(Class<? extends Identified> entityClass, Map<String, Object> entityState, List<String> propertyPaths);
}
