/*
 * Binds settings under workspace.search to an enabled flag, a reindex-on-startup flag, an index
 * flag and two integer delays, ignoring unknown keys. The key constants let other code, such as
 * SearchEnabledCondition, read the same settings from the raw environment with matching defaults.
 */
package ru.ralvotec.abi.modules.search;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = SearchConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class SearchConfigurationProperties {
	
	public static final String PREFIX = "workspace.search";
	
	public static final int UPDATE_INDEX_INITIAL_DELAY_DEFAULT = 2;
	
	public static final int UPDATE_INDEX_FIXED_DELAY_DEFAULT = 30;
	
	public static final boolean ENABLED_DEFAULT = true;
	
	public static final String ENABLED = PREFIX + ".enabled";
	
	public static final String UPDATE_INDEX_INITIAL_DELAY = PREFIX + ".update-index-initial-delay";
	
	public static final String UPDATE_INDEX_FIXED_DELAY = PREFIX + ".update-index-fixed-delay";
	
	/**
	 * Defaults to true, so search stays on unless workspace.search.enabled=false is set.
	 */
	private boolean enabled = ENABLED_DEFAULT;
	
	private boolean reindexOnStartup = false;
	
	/**
	 * Defaults are 2 and 30; the kebab-case key constants map to these fields through relaxed
	 * binding.
	 */
	private int updateIndexInitialDelay = UPDATE_INDEX_INITIAL_DELAY_DEFAULT;
	
	private int updateIndexFixedDelay = UPDATE_INDEX_FIXED_DELAY_DEFAULT;

	/**
	 * Shares ENABLED_DEFAULT with enabled, so it is true unless overridden, but it is bound from
	 * its own key.
	 */
	private boolean indexEnabled = ENABLED_DEFAULT;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isReindexOnStartup() {
		return reindexOnStartup;
	}

	public void setReindexOnStartup(boolean reindexOnStartup) {
		this.reindexOnStartup = reindexOnStartup;
	}

	public int getUpdateIndexInitialDelay() {
		return updateIndexInitialDelay;
	}

	public void setUpdateIndexInitialDelay(int updateIndexInitialDelay) {
		this.updateIndexInitialDelay = updateIndexInitialDelay;
	}

	public int getUpdateIndexFixedDelay() {
		return updateIndexFixedDelay;
	}

	public void setUpdateIndexFixedDelay(int updateIndexFixedDelay) {
		this.updateIndexFixedDelay = updateIndexFixedDelay;
	}

	public boolean isIndexEnabled() {
		return indexEnabled;
	}

	public void setIndexEnabled(boolean indexEnabled) {
		this.indexEnabled = indexEnabled;
	}
}
