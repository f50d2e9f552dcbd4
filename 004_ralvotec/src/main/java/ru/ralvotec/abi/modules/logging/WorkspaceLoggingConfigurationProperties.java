/*
 * Binds Spring Boot properties under the workspace.logging prefix. The elasticsearch member holds
 * the settings for logging to Elasticsearch, and its field initializers supply the defaults.
 * Because ignoreUnknownFields is true, unknown keys under the prefix are ignored instead of
 * failing startup.
 */
package ru.ralvotec.abi.modules.logging;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = WorkspaceLoggingConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class WorkspaceLoggingConfigurationProperties {
	
	public static final String PREFIX = "workspace.logging";
	
	/**
	 * Each field is bound from workspace.logging.elasticsearch.<name>. For example,
	 * workspace.logging.elasticsearch.node-host=es1 replaces the localhost default through
	 * setNodeHost under relaxed binding. Fields with no configured key keep their initializer
	 * value.
	 */
	public static class ElasticsearchLoggingProperties {
		private boolean enabled = true;
		private boolean waitForNodeStartup = true;
		/**
		 * Held as an int, so a configured value above Integer.MAX_VALUE cannot be bound.
		 */
		private int nodeWaitTimeout = 300000;
		private int nodePort = 0;
		private String nodeHost = "localhost";
		private String indexNamePrefix = "";
		private String typeName = "event";
		private long cleanPeriod = 86400;
		private long indexLifeTime = 30;
		private long maxRolloverIndexAge = 1;
		private long maxRolloverIndexDocs = 250000;
		private long rolloverPeriod = 900;
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isWaitForNodeStartup() {
			return waitForNodeStartup;
		}
		
		public void setWaitForNodeStartup(boolean waitForNodeStartup) {
			this.waitForNodeStartup = waitForNodeStartup;
		}
		
		public int getNodeWaitTimeout() {
			return nodeWaitTimeout;
		}
		
		public void setNodeWaitTimeout(int nodeWaitTimeout) {
			this.nodeWaitTimeout = nodeWaitTimeout;
		}
		
		public int getNodePort() {
			return nodePort;
		}
		
		public void setNodePort(int nodePort) {
			this.nodePort = nodePort;
		}
		
		public String getNodeHost() {
			return nodeHost;
		}
		
		public void setNodeHost(String nodeHost) {
			this.nodeHost = nodeHost;
		}
		
		public String getIndexNamePrefix() {
			return indexNamePrefix;
		}
		
		public void setIndexNamePrefix(String indexName) {
			this.indexNamePrefix = indexName;
		}
		
		public String getTypeName() {
			return typeName;
		}
		
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		
		public long getCleanPeriod() {
			return cleanPeriod;
		}
		
		public void setCleanPeriod(long cleanPeriod) {
			this.cleanPeriod = cleanPeriod;
		}
		
		public long getIndexLifeTime() {
			return indexLifeTime;
		}
		
		public void setIndexLifeTime(long indexLifeTime) {
			this.indexLifeTime = indexLifeTime;
		}
		
		public long getMaxRolloverIndexAge() {
			return maxRolloverIndexAge;
		}
		
		public void setMaxRolloverIndexAge(long maxRolloverIndexAge) {
			this.maxRolloverIndexAge = maxRolloverIndexAge;
		}
		
		public long getMaxRolloverIndexDocs() {
			return maxRolloverIndexDocs;
		}
		
		public void setMaxRolloverIndexDocs(long maxRolloverIndexDocs) {
			this.maxRolloverIndexDocs = maxRolloverIndexDocs;
		}
		
		public long getRolloverPeriod() {
			return rolloverPeriod;
		}
		
		public void setRolloverPeriod(long rolloverPeriod) {
			this.rolloverPeriod = rolloverPeriod;
		}
	}
	
	/**
	 * Created here so that getElasticsearch returns the defaults even when no
	 * workspace.logging.elasticsearch keys are configured. setElasticsearch replaces the whole
	 * holder, defaults included.
	 */
	private ElasticsearchLoggingProperties elasticsearch = new ElasticsearchLoggingProperties();
	
	public ElasticsearchLoggingProperties getElasticsearch() {
		return elasticsearch;
	}
	
	public void setElasticsearch(ElasticsearchLoggingProperties elasticsearch) {
		this.elasticsearch = elasticsearch;
	}
	
}
