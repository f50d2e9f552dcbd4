/*
 * Gives access to two preferences storages, a fixed global scope and one named after the current
 * configuration, and loads both.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.workspace.gwt.client.settings.ClientPreferences;
import ru.ralvotec.abi.workspace.gwt.client.settings.PreferencesStorage;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

public class StimatePreferences {
	private static final String SCOPE_GLOBAL = "stimate.global";
	public static PreferencesStorage forCurrentConfig() {
		return ClientPreferences.get(StimateClientInfo.getConfiguration().getConfigName());
	}
	public static PreferencesStorage global() {
		return ClientPreferences.get(SCOPE_GLOBAL);
	}
	public static Future<Void> load() {
		// Loads the global scope, then the configuration scope once the first load completes, and
		// finishes with no value.
		return ClientPreferences.load(SCOPE_GLOBAL).flatMap(r->ClientPreferences.load(StimateClientInfo.getConfiguration().getConfigName())).flatMap(r->FutureImpl.empty());
	}
}
