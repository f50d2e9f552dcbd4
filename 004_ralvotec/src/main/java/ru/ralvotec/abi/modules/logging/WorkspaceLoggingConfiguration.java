/*
 * Defines a Spring bean that listens for an Elasticsearch node starting, then passes that node's
 * transport publish address to Elasticsearch log appenders. started reads the publish address from
 * the node's TransportService and fetches the root logger through the SLF4J binding. If that
 * logger can hold appenders, it walks them with notifyAllElasticsearchAppenders, which sets a host
 * and port endpoint on each matching appender.
 */
package ru.ralvotec.abi.modules.logging;

import ch.qos.logback.core.spi.AppenderAttachable;

import java.net.InetSocketAddress;

import org.elasticsearch.node.Node;
import org.elasticsearch.transport.TransportService;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.impl.StaticLoggerBinder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.ralvotec.abi.modules.search.elasticsearch.ElasticsearchNodeLifecycleListener;
import ru.ralvotec.logging.elasticsearch.ElasticsearchAppenderBase;
import ru.ralvotec.logging.elasticsearch.ElasticsearchNodeEndpoint;

@Configuration
class WorkspaceLoggingConfiguration {
	
	private static final String ROOT_LOGGER_NAME = "root";
	
	@Bean
	ElasticsearchNodeLifecycleListener loggingElasticsearchNodeLifecycleListener() {
		return new ElasticsearchNodeLifecycleListener() {
			
			@Override
			public void started(Node node) {
				TransportService transport = node.injector().getInstance(TransportService.class);
				InetSocketAddress publishAddress = transport.boundAddress().publishAddress().address();
				
				ILoggerFactory loggerFactory = StaticLoggerBinder.getSingleton().getLoggerFactory();
				Logger rootLogger = loggerFactory.getLogger(ROOT_LOGGER_NAME);
				// With a binding whose loggers do not implement AppenderAttachable, no appender is
				// notified.
				if(rootLogger instanceof AppenderAttachable) {
					notifyAllElasticsearchAppenders((AppenderAttachable<?>) rootLogger, publishAddress);
				}
			}
			
			private void notifyAllElasticsearchAppenders(AppenderAttachable<?> appenderAttachable, InetSocketAddress publishAddress) {
				appenderAttachable.iteratorForAppenders().forEachRemaining(appender -> {
					if(appender instanceof ElasticsearchAppenderBase) {
						@SuppressWarnings("hiding")
						ElasticsearchAppenderBase<?> esAppender = (ElasticsearchAppenderBase<?>) appender;
						// Only appenders set to wait for node startup receive the endpoint; other
						// Elasticsearch appenders are left as they are.
						if(esAppender.isWaitForNodeStartup()) {
							esAppender.setNodeEndpoint(new ElasticsearchNodeEndpoint(publishAddress.getHostString(), publishAddress.getPort()));
						}
					}else if(appender instanceof AppenderAttachable) {
						notifyAllElasticsearchAppenders((AppenderAttachable<?>) appender, publishAddress);
					}
				});
			}
			
		};
	}
	
}
