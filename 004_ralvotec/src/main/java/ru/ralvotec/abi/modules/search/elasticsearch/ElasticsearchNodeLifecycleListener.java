/*
 * Callback contract that receives an Elasticsearch Node through its single started method.
 */
package ru.ralvotec.abi.modules.search.elasticsearch;

import org.elasticsearch.node.Node;

public interface ElasticsearchNodeLifecycleListener {
    void started(Node node);
}
