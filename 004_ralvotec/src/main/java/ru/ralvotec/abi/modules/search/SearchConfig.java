/*
 * Spring configuration for the search module that supplies an Elasticsearch client, a template
 * over it, an embedded node and a web-security rule for the search API. When search is enabled and
 * the test.repository profile is inactive, the client bean builds a transport client if cluster
 * nodes are set, or otherwise an embedded node whose client it returns; in every other case it
 * returns a no-op client. The embedded node merges built-in defaults with user properties, and is
 * started and announced to lifecycle listeners only when search is enabled.
 */
package ru.ralvotec.abi.modules.search;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.elasticsearch.analysis.common.CommonAnalysisPlugin;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.data.elasticsearch.client.TransportClientFactoryBean;
import org.springframework.data.elasticsearch.core.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.util.StringUtils;

import ru.ralvotec.abi.modules.search.elasticsearch.ConfigurableNode;
import ru.ralvotec.abi.modules.search.elasticsearch.ElasticsearchNodeLifecycleListener;
import ru.ralvotec.abi.modules.search.elasticsearch.NoOpElasticsearchClient;
import ru.ralvotec.abi.modules.search.elasticsearch.NodeBuilder;
import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;

@Configuration
@Import(SearchConfig.SearchEnabledConfig.class)
@EnableConfigurationProperties(ElasticsearchProperties.class)
class SearchConfig implements DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(SearchConfig.class);

	/**
	 * Repository scanning and Spring Data auto-configuration are imported only when
	 * IsSearchEnabled's condition matches, so with search off no repositories are set up.
	 */
	@IsSearchEnabled
	@Configuration
	@EnableElasticsearchRepositories
	@EnableConfigurationProperties(ElasticsearchProperties.class)
	@Import(ElasticsearchDataAutoConfiguration.class)
	static class SearchEnabledConfig {
	}

	/**
	 * Node settings applied only when the user's Elasticsearch properties lack the same key; the
	 * LinkedHashMap keeps insertion order and the wrapper makes the map read-only.
	 */
	private static final Map<String, String> DEFAULTS;
	static {
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("http.enabled", String.valueOf(false));
		defaults.put("transport.type", "netty4");
		defaults.put("path.home", "elasticsearch");
		defaults.put("node.max_local_storage_nodes", "10");
		defaults.put("cluster.routing.allocation.disk.threshold_enabled", "false");
		DEFAULTS = Collections.unmodifiableMap(defaults);
	}

	/**
	 * Holds the transport client so release can close it; stays null when the client comes from
	 * the embedded node or is the no-op client.
	 */
	protected Closeable releasable;

	private ElasticsearchProperties properties;

	private SearchConfigurationProperties confgProperties;
	
	@Autowired
	private Environment environment;
	
	SearchConfig(ElasticsearchProperties properties, SearchConfigurationProperties confgProperties) {
		this.properties = properties;
		this.confgProperties = confgProperties;
	}

	@Override
	public void destroy() throws Exception {
		release();
	}

	@Bean(destroyMethod = "close")
	public Client elasticsearchClient() {
		// Both checks must pass: for example, enabled=true with the test.repository profile active
		// still yields the no-op client. Any creation failure is rethrown as
		// IllegalStateException.
		if (confgProperties.isEnabled() && !environment.acceptsProfiles(Profiles.of("test.repository"))) {
			try {
				return createClient();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
		return new NoOpElasticsearchClient();
	}


	@Bean
	public ElasticsearchTemplate elasticsearchTemplate(Client client) {
		return new ElasticsearchTemplate(client);
	}


	@Bean
	public HttpSecurityConfigurer searchSecurityConfigurer() {
		return http -> {
			try {
				http.authorizeRequests()
						.antMatchers("/api/search/**")
						.permitAll();
			} catch (Exception e) {
				throw new RuntimeException("Search module's security configuration error", e);
			}
		};
	}

	@Bean(destroyMethod = "close")
	@Lazy
	public ConfigurableNode elasticsearchConfigurableNode() throws NodeValidationException {
		// User properties win over defaults: if they contain http.enabled=true, the false default
		// is skipped and putProperties then writes true; an absent key such as path.home gets
		// elasticsearch.
		Settings.Builder settings = Settings.builder();
		for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
			if (!this.properties.getProperties().containsKey(entry.getKey())) {
				settings.put(entry.getKey(), entry.getValue());
			}
		}
		settings.putProperties(this.properties.getProperties(), Function.identity());
		ConfigurableNode node = new ConfigurableNode(new NodeBuilder().settings(settings)
				.clusterName(this.properties.getClusterName()).getSettings().build(),
				Arrays.asList(Netty4Plugin.class, PainlessPlugin.class, CommonAnalysisPlugin.class));
		// With search disabled the node is built but never started, and listeners are not
		// notified.
		if(confgProperties.isEnabled()) {
			node.start();
			afterNodeStarted(node);
		}
		return node;
	}

	/**
	 * Starts as an empty delegate, so afterNodeStarted still works when no listener beans exist
	 * and the optional setter is never called.
	 */
	private DelegatingElasticsearchNodeLifecycleListener elasticsearchNodeLifecycleListeners = new DelegatingElasticsearchNodeLifecycleListener();

	@Autowired(required = false)
	void setElasticsearchNodeLifecycleListeners(List<ElasticsearchNodeLifecycleListener> elasticsearchNodeLifecycleListeners) {
		this.elasticsearchNodeLifecycleListeners = new DelegatingElasticsearchNodeLifecycleListener(elasticsearchNodeLifecycleListeners);
	}
	
	private void afterNodeStarted(ConfigurableNode node) {
		this.elasticsearchNodeLifecycleListeners.started(node);
	}

	/**
	 * A non-empty cluster-nodes value selects a remote transport client; a null or empty value
	 * falls back to the embedded node.
	 */
	private Client createClient() throws Exception { //NOSONAR
		if (StringUtils.hasLength(this.properties.getClusterNodes())) {
			return createTransportClient();
		}
		return createNodeClient(elasticsearchConfigurableNode());
	}

	private Client createNodeClient(ConfigurableNode node) throws Exception {
		return node.client();
	}

	private Properties createProperties() {
		Properties properties = new Properties();
		// cluster.name is put first, so a cluster.name entry in the user properties overwrites it
		// through putAll.
		properties.put("cluster.name", this.properties.getClusterName());
		properties.putAll(this.properties.getProperties());
		return properties;
	}

	private Client createTransportClient() throws Exception {
		TransportClientFactoryBean clientFactoryBean = new TransportClientFactoryBean();
		clientFactoryBean.setClusterNodes(this.properties.getClusterNodes());
		clientFactoryBean.setProperties(createProperties());
		// afterPropertiesSet must run before getObject so that the client is built from the nodes
		// and properties just set.
		clientFactoryBean.afterPropertiesSet();
		TransportClient client = clientFactoryBean.getObject();
		this.releasable = client;
		return client;
	}

	/**
	 * Close failures are logged and swallowed so shutdown continues; with no transport client
	 * stored, nothing is closed.
	 */
	private void release() {
		if (this.releasable != null) {
			try {
				log.info("Closing Elasticsearch client");
				this.releasable.close();
			} catch (final Exception ex) {
				log.error("Error closing Elasticsearch client: ", ex);
			}
		}
	}

}
