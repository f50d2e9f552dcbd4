/*
 * Holds what a handler gets from WorkspaceCommandLineProcessor: option values keyed by name, plus
 * lowercased option names set through setOptionNamess and matched by hasOption.
 */
package ru.ralvotec.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Params {

	private final Map<String, String> map = new HashMap<>();
	private final List<String> options = new ArrayList<>();

	Params(Map<String, String> params) {
		map.putAll(params);
	}

	public String get(String paramName) {
		return map.get(paramName);
	}

	public List<String> getOptionNames() {
		return options;
	}

	@Override
	public String toString() {
		return map.toString();
	}

	void setOptionNamess(List<String> names) {
		options.clear();
		options.addAll(names);
	}

	public boolean hasOption(String optionName) {
		// The argument is lowercased before lookup, so hasOption("Quite") matches the stored name
		// "quite"; a null argument throws NullPointerException.
		return options.contains(optionName.toLowerCase());
	}
}
