package ru.ralvotec.logging.elasticsearch;

/**
 * Transport address (host and port) of the Elasticsearch node that receives the log events.
 */
public class ElasticsearchNodeEndpoint {

    private final String host;
    private final int port;

    public ElasticsearchNodeEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

}
