/*
 * Holds message headers as string name/value pairs in a private map. Callers only get read-only
 * views or copies of that map, so an instance cannot be changed through this class after it is
 * built.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageHeaders {
	private final Map<String, String> headers;

	public MessageHeaders() {
		// A shared, immutable empty map, so every lookup on a headerless instance returns null.
		headers = Collections.emptyMap();
	}

	public MessageHeaders(Map<String, String> headers) {
		// Copies the caller's map, so later changes to it do not reach these headers; a null map
		// throws NullPointerException.
		this.headers = new HashMap<>(headers);
	}

	public List<String> getNames() {
		// Returns a read-only snapshot of the names, whose order is the undefined iteration order
		// of the map.
		return Collections.unmodifiableList(new ArrayList<>(headers.keySet()));
	}

	public boolean hasHeader(String headerName) {
		return headers.containsKey(headerName);
	}

	public String get(String headerName) {
		return headers.get(headerName);
	}

	public Map<String, String> asMap() {
		return Collections.unmodifiableMap(headers);
	}

	@Override
	public String toString() {
		return "MessageHeaders [" + headers + "]";
	}

}
