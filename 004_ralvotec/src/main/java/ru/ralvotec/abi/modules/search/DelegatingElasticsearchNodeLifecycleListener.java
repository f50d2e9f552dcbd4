/*
 * Fans one node-started event out to a fixed list of Elasticsearch lifecycle listeners, calling
 * each in list order with the same node.
 */
package ru.ralvotec.abi.modules.search;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.node.Node;

import ru.ralvotec.abi.modules.search.elasticsearch.ElasticsearchNodeLifecycleListener;

class DelegatingElasticsearchNodeLifecycleListener implements ElasticsearchNodeLifecycleListener {

	private final List<ElasticsearchNodeLifecycleListener> delegates = new ArrayList<>();

	DelegatingElasticsearchNodeLifecycleListener() {
	}

	/**
	 * Copies the given listeners into its own list, so later changes to the caller's list are not
	 * seen here.
	 */
	DelegatingElasticsearchNodeLifecycleListener(List<ElasticsearchNodeLifecycleListener> delegates) {
		this.delegates.addAll(delegates);
	}

	@Override
	public void started(Node node) {
		this.delegates.forEach((delegate) -> delegate.started(node));
	}
}
