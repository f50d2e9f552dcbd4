/*
 * Shared string keys for Stimate client navigation data, site items and layout settings.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

public final class StimateClientConstants {
	public static final String NAV_SECTION_DATA_KEY = "stimate.section";

	public static final String SITE_ITEM_CONSOLE = "stimateConsole";

	public static final String SITE_CONFIG_NAME = "configName";

	/**
	 * Resolves to "stimate.common.configName", the same id StimateConfigNameSiteItem passes to its
	 * base class.
	 */
	public static final String SITE_ITEM_CONFIG_NAME = "stimate.common." + SITE_CONFIG_NAME;

	public static final String SITE_LAYOUT = "layout";

	private StimateClientConstants() {
		// Класс-хранилище констант
	}

}
