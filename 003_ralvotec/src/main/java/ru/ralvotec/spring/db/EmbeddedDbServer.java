/*
 * Lifecycle contract for an embedded database server that is configured through setup before
 * start.
 */
package ru.ralvotec.spring.db;

interface EmbeddedDbServer {
    void stop();

    boolean isRunning();

    void start();

    void setup(EmbeddedDbServerSettings settings);
}
