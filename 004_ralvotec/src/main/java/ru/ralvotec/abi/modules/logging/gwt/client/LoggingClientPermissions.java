/*
 * Holds the permission strings for the server log view, each built as view name, colon, operation,
 * so read is "serverLogView:r".
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

public class LoggingClientPermissions {
    public static final String SERVER_LOG_VIEW = "serverLogView";
    public static final String OP_MANAGING = "managing";

    public static final String P_SERVER_LOG_VIEW_READ = SERVER_LOG_VIEW + ":r";
    public static final String P_SERVER_LOG_VIEW_MANAGING = SERVER_LOG_VIEW + ":" + OP_MANAGING;

    private LoggingClientPermissions() {
    }
}
