/*
 * Holds a table of message texts by key, built from a map or from Properties, and formats the text
 * it finds with String.format when arguments are given.
 */
package ru.ralvotec.common.i18n;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ru.ralvotec.common.shared.util.Lists;

public class MessagesImpl implements Messages {

	private final Map<String, String> messages;

	public MessagesImpl(Map<String, String> messages) {
		super();
		Preconditions.checkNotNull(messages);
		// The map is copied, so later changes to the caller's map don't affect lookups.
		this.messages = new HashMap<>(messages);
		
	}

	public MessagesImpl(Properties properties) {
		super();
		Preconditions.checkNotNull(properties);
		Map<String, String> messages = new HashMap<>();
		// Properties is iterated as raw entries, and getProperty reads each value again by its
		// string key.
		for(Map.Entry e: properties.entrySet()) {
			final String key = e.getKey().toString();
			final String value = properties.getProperty(key);
			messages.put(key, value);
		}
		this.messages = new HashMap<>(messages);
	}

	@Override
	public String get(String key, Object... args) {
		// A missing key yields null.
		String result = messages.get(key);
		if(!Lists.isNullOrEmpty(args))
			result = String.format(result, args);
		return result;
	}

}
