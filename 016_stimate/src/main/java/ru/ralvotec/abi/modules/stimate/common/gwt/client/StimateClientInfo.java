package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;

/**
 * Process-wide static state: the last values set here are what every caller sees.
 */
public class StimateClientInfo {

	private static Section activeSection;
	
	private static StimateConfiguration configuration;

	private StimateClientInfo() {
	}

	public static Section getActiveSection() {
		return activeSection;
	}
	
	/**
	 * Returns null when no section is active instead of failing.
	 */
	public static String getActiveSectionId() {
		if(activeSection == null)
			return null;
		return activeSection.getId().toString();
	}

	public static void setActiveSection(Section activeSection) {
		StimateClientInfo.activeSection = activeSection;
	}

	public static StimateConfiguration getConfiguration() {
		return configuration;
	}

	public static void setConfiguration(StimateConfiguration configuration) {
		StimateClientInfo.configuration = configuration;
	}

	public static boolean isAutoCommitEnabled() {
		return AppProperties.getBoolean("stimate.auto-commit-enabled", false);
	}
	
	/**
	 * Requires setConfiguration to have been called first, otherwise this throws a
	 * NullPointerException.
	 */
	public static boolean isPfrLoginEnabled() {
		return configuration.isPfrLoginEnable();
	}
	
	public static String getLogoutUrl() {
		return configuration.getLogoutUrl();
	}

}
