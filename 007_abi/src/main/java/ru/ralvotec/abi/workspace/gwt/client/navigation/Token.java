/*
 * Identifies a place by module, view and string parameters, and converts to and from the fragment
 * form "module;view;k1=v1&k2=v2". Module and view are fixed at construction; parameters stay
 * mutable through setParam, removeParam and replaceParams, while getParams gives a read-only view.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation;

import com.google.common.base.Preconditions;
import com.sencha.gxt.core.shared.FastMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.common.shared.util.Lists;

public class Token implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String PARTS_SEPARATOR = ";";
	private static final String PARAMS_SEPARATOR = "&";
	private static final String KEY_VALUE_SEPARATOT = "=";

	private final String module;
	private final String view;
	/**
	 * Starts as an empty map; the map-based constructor keeps this default when passed null.
	 */
	private Map<String, String> params = new FastMap<String>();

	public Token(final String module, final String view) {
		super();
		Preconditions.checkNotNull(module);
		Preconditions.checkNotNull(view);

		this.module = module;
		this.view = view;
	}

	public Token(final String module, final String view, final String... params) {
		this(module, view);
		this.params = Lists.asMap((Object[]) params);
	}

	public Token(final String module, final String view, final Map<String, String> params) {
		this(module, view);
		if (params != null) {
			// Copies the caller's map so later changes to it do not reach this token.
			this.params = new HashMap<String, String>(params);
		}
	}

	/**
	 * Преобразовать токен в строку, пригодную для использования в качестве Place Represents string
	 * "module;view;param1=value1&param2=value2&..."
	 * 
	 * @return
	 */
	public String toFragment() {
		final StringBuilder sb = new StringBuilder();
		sb.append(module);
		sb.append(PARTS_SEPARATOR);
		sb.append(view);
		// Without parameters the fragment is just "module;view", with no trailing separator.
		if (!Lists.isNullOrEmpty(params)) {
			sb.append(PARTS_SEPARATOR);
			boolean first = true;
			for (final Map.Entry<String, String> param : params.entrySet()) {
				if (!first) {
					sb.append(PARAMS_SEPARATOR);
				} else {
					first = false;
				}
				sb.append(param.getKey());
				sb.append(KEY_VALUE_SEPARATOT);
				// A null value leaves "key=" with nothing after it.
				if (param.getValue() != null) {
					sb.append(param.getValue());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Парсинг фрагмента
	 * 
	 * @param fragment
	 * @return
	 */
	public static Token fromFragment(final String fragment) {
		Preconditions.checkNotNull(fragment);

		// String.split drops trailing empty strings, so "m;" yields one part and is rejected,
		// while any part after the third is ignored.
		final String[] parts = fragment.split(PARTS_SEPARATOR);
		if (parts.length < 2) {
			throw new IllegalArgumentException("Token should contains at least module and view references separated by \""
					+ PARTS_SEPARATOR + "\" character");
		}
		final String module = parts[0];
		final String view = parts[1];
		Map<String, String> params = null;
		if (parts.length > 2) {
			params = new FastMap<String>();
			final String paramsString = parts[2];
			final String[] paramsParts = paramsString.split(PARAMS_SEPARATOR);
			for (final String paramString : paramsParts) {
				// "k=" splits to just ["k"], so its value becomes null; "k=a=b" keeps only "a".
				final String[] paramParts = paramString.split(KEY_VALUE_SEPARATOT);
				if (paramParts.length > 0) {
					final String key = paramParts[0];
					String value = null;
					if (paramParts.length > 1) {
						value = paramParts[1];
					}
					params.put(key, value);
				}
			}
		}
		// With no third part params stays null, which the constructor turns into an empty map.
		return new Token(module, view, params);
	}

	public String getModule() {
		return module;
	}

	public String getView() {
		return view;
	}

	public Map<String, String> getParams() {
		// Read-only view backed by the live map, so later setParam calls show through it.
		return Collections.unmodifiableMap(params);
	}

	public String getParam(final String key) {
		return getParam(key, null);
	}

	public String getParam(final String key, final String defaultValue) {
		final String value = params.get(key);
		// A key mapped to null is treated like a missing key and returns the default.
		return value != null ? value : defaultValue;
	}

	public String setParam(final String key, final String value) {
		// Returns the previous value for the key, or null if there was none.
		return params.put(key, value);
	}

	public void removeParam(final String key) {
		params.remove(key);
	}

	public void replaceParams(final Map<String, String> newParams) {
		// Clearing first means null or empty newParams leaves the token with no parameters.
		params.clear();
		if ((newParams != null) && !newParams.isEmpty()) {
			params.putAll(newParams);
		}
	}

	public boolean hasParam(final String key) {
		return params.containsKey(key);
	}

	@Override
	public String toString() {
		return "Token [module=" + module + ", view=" + view + ", params=" + params + "]";
	}

}
