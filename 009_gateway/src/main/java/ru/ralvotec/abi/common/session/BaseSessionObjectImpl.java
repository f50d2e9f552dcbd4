package ru.ralvotec.abi.common.session;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session kept by the server side: an id (a new UUID unless set), named values and the time of
 * the last access.
 */
public class BaseSessionObjectImpl implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private final Map<String, Object> values = new ConcurrentHashMap<>();
	private volatile long lastAccessTime;

	public BaseSessionObjectImpl() {
		this.id = createUUID();
		touch();
	}

	public static String createUUID() {
		return UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		return (T) values.get(name);
	}

	/**
	 * A null value removes the name.
	 */
	public void put(String name, Object value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	public void remove(String name) {
		values.remove(name);
	}

	/**
	 * Marks the session as used now.
	 */
	public void touch() {
		lastAccessTime = System.currentTimeMillis();
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}
}
