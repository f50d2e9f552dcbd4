/*
 * Static client-side holder for the active navigation section and the loaded StimateConfiguration,
 * plus read-only flags drawn from app properties, that configuration and the security context.
 * Both fields stay null until their setters run, and every caller shares the single copy.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;

public class StimateClientInfo {

	private static Section activeSection;
	
	private static StimateConfiguration configuration;

	private StimateClientInfo() {
	}

	public static Section getActiveSection() {
		return activeSection;
	}
	
	public static String getActiveSectionId() {
		// Returns null rather than failing when no section has been set.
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
		// Falls back to false when the property is absent.
		return AppProperties.getBoolean("stimate.auto-commit-enabled", false);
	}
	
	public static boolean isPfrLoginEnabled() {
		// Reads the configuration field directly, so setConfiguration must have run first; the
		// same holds for getLogoutUrl.
		return configuration.isPfrLoginEnable();
	}
	
	/**
	 * Whether the user logged in with a Stimate session (the details carry a "stimate" id); a DB,
	 * certificate or SAML user without one gets no Stimate content.
	 */
	public static boolean hasStimateSession() {
		return ClientSecurity.get().getSecurityContext().getDetails().hasType("stimate");
	}

	public static String getLogoutUrl() {
		return configuration.getLogoutUrl();
	}

}
