/*
 * Wraps a JavaScript value, usually an object, and reads, writes and removes nested properties by
 * dot-separated paths. setAll, set, removeAll and remove change the wrapped object in place, so
 * every holder of this value sees the change; createClone gives an independent copy.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.common.base.Splitter;

import elemental2.core.Global;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jsinterop.base.Any;
import jsinterop.base.Js;
import jsinterop.base.JsPropertyMap;

public class StorageValue {
	private static Splitter keySplitter = Splitter.on('.');
	private Any value;

	private StorageValue(Any value) {
		this.value = value;
	}

	/**
	 * A null input gives a null StorageValue, not a wrapper around null.
	 */
	public static StorageValue of(Object value) {
		if (value == null) {
			return null;
		}
		return new StorageValue(Js.asAny(value));
	}

	public static StorageValue empty() {
		return of(JsPropertyMap.of());
	}

	public Any asAny() {
		return value;
	}

	public String asString() {
		return Js.asString(value);
	}

	public JsPropertyMap<Object> asPropertyMap() {
		return value.asPropertyMap();
	}

	/**
	 * Walks every path segment except the last, then reads the last one. For {a:{b:1}}, "a.b"
	 * yields 1, while "a.x.y" yields null because a has no x.
	 */
	public StorageValue get(String propertyPath) {
		List<String> propertyPathParts = keySplitter.splitToList(propertyPath);
		JsPropertyMap<Object> object = value.asPropertyMap();
		for (int i = 0; object != null && i < propertyPathParts.size() - 1; i++) {
			String propertyName = propertyPathParts.get(i);
			object = object.has(propertyName) ? Js.asAny(object.get(propertyName)).asPropertyMap() : null;
		}
		return object != null ? StorageValue.of(object.get(propertyPathParts.get(propertyPathParts.size() - 1))) : null;
	}

	public StorageValue get(String propertyPath, StorageValue defaultValue) {
		StorageValue value = get(propertyPath);
		return value != null ? value : defaultValue;
	}

	/**
	 * Missing intermediate objects are created along the way. For "a.b" on {}: a is missing, so {}
	 * is set and entered, then b receives the value.
	 */
	public void setAll(Map<String, StorageValue> properties) {
		for (Map.Entry<String, StorageValue> entry : properties.entrySet()) {
			List<String> propertyPathParts = keySplitter.splitToList(entry.getKey());
			if (propertyPathParts.isEmpty()) {
				continue;
			}
			JsPropertyMap<Object> object = value.asPropertyMap();
			for (int i = 0; i < propertyPathParts.size(); i++) {
				String part = propertyPathParts.get(i);
				if (i == propertyPathParts.size() - 1) {
					object.set(part, entry.getValue().asAny());
				}
				if (!object.has(part)) {
					object.set(part, JsPropertyMap.of());
				}
				object = Js.asAny(object.get(part)).asPropertyMap();
			}
		}
	}

	public void set(String propertyPath, StorageValue value) {
		setAll(Collections.singletonMap(propertyPath, value));
	}

	/**
	 * If any intermediate segment is missing, nothing is removed for that key.
	 */
	public void removeAll(Collection<String> keys) {
		for (String key : keys) {
			List<String> parts = keySplitter.splitToList(key);
			JsPropertyMap<Object> object = value.asPropertyMap();
			for (int i = 0; object != null && i < parts.size() - 1; i++) {
				String propertyName = parts.get(i);
				object = object.has(propertyName) ? Js.asAny(object.get(propertyName)).asPropertyMap() : null;
			}
			if (object != null) {
				object.delete(parts.get(parts.size() - 1));
			}
		}
	}

	public void remove(String propertyPath) {
		removeAll(Collections.singletonList(propertyPath));
	}

	/**
	 * The deep copy is made by a JSON round trip, so only JSON-representable content survives.
	 */
	public StorageValue createClone() {
		return StorageValue.of(Global.JSON.parse(Global.JSON.stringify(value)));
	}

	@Override
	public String toString() {
		return value == null ? "null" : value.toString();
	}
}
