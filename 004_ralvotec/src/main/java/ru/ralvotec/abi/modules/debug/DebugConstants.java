/*
 * Holds the environment key "debug.metrics.enabled", built from a private prefix.
 */
package ru.ralvotec.abi.modules.debug;

public class DebugConstants {
    private static final String ENV_PREFIX = "debug.";
    public static final String ENV_METRICS_ENABLED = ENV_PREFIX + "metrics.enabled";
}
