/*
 * Preferences facade over a single node, stored by default in the current Stimate configuration's
 * storage.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences;

import ru.ralvotec.abi.workspace.gwt.client.settings.PreferencesNode;
import ru.ralvotec.abi.workspace.gwt.client.settings.SingleNodePreferencesFacade;

public class PerStimateConfigPreferences extends SingleNodePreferencesFacade {
	public PerStimateConfigPreferences(String nodeName, int version) {
		// The storage is resolved when the object is built, so the node follows whichever
		// configuration is current at that moment.
		super(StimatePreferences.forCurrentConfig(), nodeName, version);
	}
	public PerStimateConfigPreferences(PreferencesNode node){
		super(node);
	}
}
