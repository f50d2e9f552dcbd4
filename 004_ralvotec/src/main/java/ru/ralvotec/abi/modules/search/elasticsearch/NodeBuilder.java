/*
 * Gathers node settings in one mutable Settings.Builder through chained calls, then turns them
 * into a new Node. A later value for the same key replaces an earlier one, so the order of calls
 * decides the result.
 */
package ru.ralvotec.abi.modules.search.elasticsearch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;

/**
 * Local node builder.
 * Collects settings and creates an Elasticsearch node from them.
 */
public class NodeBuilder {
    public static NodeBuilder nodeBuilder() {
        return new NodeBuilder();
    }

    private final Settings.Builder settings = Settings.builder();

    /**
     * Both accessors hand out the live builder, so edits made through it appear in the next build.
     */
    public Settings.Builder settings() {
        return settings;
    }

    public Settings.Builder getSettings() {
        return settings;
    }

    /**
     * The given builder is built into a snapshot first, so later changes to that builder are not
     * seen here.
     */
    public NodeBuilder settings(Settings.Builder settings) {
        return settings(settings.build());
    }

    public NodeBuilder settings(Settings settings) {
        // Copies every entry in, and keys already present are replaced by the incoming values.
        this.settings.put(settings);
        return this;
    }

    public NodeBuilder client(boolean client) {
        settings.put("node.client", client);
        return this;
    }

    public NodeBuilder data(boolean data) {
        settings.put("node.data", data);
        return this;
    }

    public NodeBuilder local(boolean local) {
        settings.put("transport.type", "local");
        return this;
    }

    public NodeBuilder clusterName(String clusterName) {
        settings.put("cluster.name", clusterName);
        return this;
    }

    /**
     * Each call builds a fresh Settings snapshot and a new Node that has not been started, so
     * calling build twice gives two nodes.
     */
    public Node build() {
        return new Node(settings.build());
    }
}
