/*
 * Compares two entity state maps and turns a state map into text, in both cases walking object
 * fields by reflection. defineDifferentPropertyPaths returns dot-separated paths of changed
 * properties, and stateToString then prints only the entries on those paths, using DisplayName
 * labels where present. Recursion into nested objects tracks the objects on the current walk in an
 * identity set, so a reference cycle stops instead of recursing without end.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.service.EntityStateService;
import ru.ralvotec.abi.modules.stimate.entity.annotation.DisplayName;

@Service
@Lazy
public class EntityStateServiceImpl implements EntityStateService {

	private static final String NULL_VALUE = "NULL";

	private boolean isPrimitive(Object value) {
		return isPrimitive(value.getClass());
	}

	/**
	 * Leaf types are compared with equals and printed with toString: primitives, their wrappers,
	 * Date and its subclasses, and String.
	 */
	private boolean isPrimitive(Class<?> clazz) {
		return ClassUtils.isPrimitiveOrWrapper(clazz) || Date.class.isAssignableFrom(clazz) || String.class.equals(clazz);
	}

	/**
	 * A null list means every path is on it. Otherwise a path matches if it equals a listed path,
	 * is an ancestor of one, or is a descendant of one. Example: with ["order.customer.name"],
	 * "order" and "order.customer" match but "order.total" does not. The added "." keeps
	 * "order.cust" from matching "order.customer".
	 */
	private boolean isOnPath(final List<String> paths, final String path) {
		return paths == null || paths.stream().anyMatch(p -> p.equals(path) || p.startsWith(path + ".") || path.startsWith(p + "."));
	}

	private void compareFields(final Object oldValue, final Object newValue, final List<String> paths, final String currentPath) {
		compareFields(oldValue, newValue, paths, currentPath, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private void compareFields(final Object oldValue, final Object newValue, final List<String> paths, final String currentPath,
			final Set<Object> visited) {
		// An object already on the current recursion chain is skipped, which ends cycles. It is
		// removed again on exit so that the same object reached through another branch is still
		// compared.
		if (!visited.add(oldValue)) {
			return;
		}
		// COPYABLE_FIELDS skips static and final fields. Fields of oldValue's class are also read
		// from newValue, so newValue must be of a class that declares them.
		ReflectionUtils.doWithFields(oldValue.getClass(), (field) -> {
			ReflectionUtils.makeAccessible(field);

			Object oldFieldValue = field.get(oldValue);
			Object newFieldValue = field.get(newValue);

			// Exactly one side null counts as a change, while both null counts as equal.
			if (oldFieldValue == null && newFieldValue != null || oldFieldValue != null && newFieldValue == null) {
				paths.add(currentPath + "." + field.getName());
			} else if (oldFieldValue != null && newFieldValue != null) {
				// The declared field type decides leaf or nested. A nested value extends the path,
				// so a changed field "total" under key "order" is reported as "order.total".
				if (isPrimitive(field.getType()) || field.getType().isEnum()) {
					if (!oldFieldValue.equals(newFieldValue)) {
						paths.add(currentPath + "." + field.getName());
					}
				}
				else {
					compareFields(oldFieldValue, newFieldValue, paths, currentPath + "." + field.getName(), visited);
				} 
			}
		}, ReflectionUtils.COPYABLE_FIELDS);
		visited.remove(oldValue);
	}

	private String objectTypeToString(final Object value, String currentPath, List<String> paths) {
		return objectTypeToString(value, currentPath, paths, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private String objectTypeToString(final Object value, String currentPath, List<String> paths, final Set<Object> visited) {
		if (value == null) {
			return null;
		}
		// A repeated object on the current chain prints as empty brackets.
		if (!visited.add(value)) {
			return StringUtils.EMPTY;
		}

		final StringBuilder sb = new StringBuilder();

		// Only fields on the given paths are printed, as "label = [value]" joined by ", ". Unlike
		// compareFields, the leaf check here uses the runtime class of the value.
		ReflectionUtils.doWithFields(value.getClass(), (field) -> {
			if (isOnPath(paths, currentPath + "." + field.getName())) {
				ReflectionUtils.makeAccessible(field);
				Object fieldValue = field.get(value);

				String strValue;
				if (fieldValue != null) {
					if (isPrimitive(fieldValue)) {
						strValue = fieldValue.toString();
					} else {
						strValue = objectTypeToString(fieldValue, currentPath + "." + field.getName(), paths, visited);
					}
				} else {
					strValue = NULL_VALUE;
				}

				sb.append(getFieldName(field) + " = [" + strValue + "], ");
			}
		}, ReflectionUtils.COPYABLE_FIELDS);
		visited.remove(value);

		return StringUtils.removeEnd(sb.toString(), ", ");
	}

	/**
	 * The state key must name a field of entityClass or one of its superclasses, because findField
	 * searches up the hierarchy.
	 */
	private String getFieldName(Class<? extends Identified> entityClass, String fieldName) {
		Field field = ReflectionUtils.findField(entityClass, fieldName);
		return getFieldName(field);
	}

	private String getFieldName(final Field field) {
		return field.isAnnotationPresent(DisplayName.class) ? field.getAnnotation(DisplayName.class).value() : field
				.getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.EntityStateService#defineDifferentPropertyPaths
	 * (java.util.Map, java.util.Map)
	 */
	@Override
	public List<String> defineDifferentPropertyPaths(Map<String, Object> oldState, Map<String, Object> newState) {
		// Entries are paired by iteration position, not by key, so both maps must iterate their
		// keys in the same order. Surplus entries in the longer map are ignored, and paths use the
		// old entry's key.
		Iterator<Map.Entry<String, Object>> oldStateIterator = oldState.entrySet().iterator();
		Iterator<Map.Entry<String, Object>> newStateIterator = newState.entrySet().iterator();

		List<String> paths = new ArrayList<>();
		while (oldStateIterator.hasNext() && newStateIterator.hasNext()) {
			Map.Entry<String, Object> oldEntry = oldStateIterator.next();
			Map.Entry<String, Object> newEntry = newStateIterator.next();

			Object oldValue = oldEntry.getValue();
			Object newValue = newEntry.getValue();

			if (oldValue == null && newValue != null || oldValue != null && newValue == null) {
				paths.add(oldEntry.getKey());
			} else if (oldValue != null && newValue != null) {
				// For top-level entries, the runtime class of the old value decides whether it is
				// a leaf.
				if (isPrimitive(oldValue)) {
					if (!oldValue.equals(newValue)) {
						paths.add(oldEntry.getKey());
					}
				} else {
					compareFields(oldValue, newValue, paths, oldEntry.getKey());
				}
			}
		}

		return paths;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.EntityStateService#stateToString(java
	 * .lang.Class, java.util.Map, java.util.List)
	 */
	@Override
	public String stateToString(Class<? extends Identified> entityClass, Map<String, Object> state, List<String> paths) {
		// A null state yields null, which LogServiceImpl relies on for the missing side of an
		// insert or delete.
		if (state == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();

		Iterator<Map.Entry<String, Object>> iterator = state.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			if (isOnPath(paths, entry.getKey())) {
				Object value = entry.getValue();
				String strValue;
				if (value == null) {
					strValue = NULL_VALUE;
				} else if (isPrimitive(value)) {
					strValue = value.toString();
				} else {
					// Nested values are printed with their fields filtered against paths under
					// this entry's key, giving text such as "Price = [10], Name = [abc]".
					strValue = objectTypeToString(value, entry.getKey(), paths);
				}

				sb.append(getFieldName(entityClass, entry.getKey()) + " = [" + strValue + "], ");
			}
		}

		return StringUtils.removeEnd(sb.toString(), ", ");
	}
}
