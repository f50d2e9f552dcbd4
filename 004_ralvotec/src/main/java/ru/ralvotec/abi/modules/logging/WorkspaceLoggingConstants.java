/*
 * Holds the string identifiers used by the logging module; the private constructor prevents
 * instances.
 */
package ru.ralvotec.abi.modules.logging;

public class WorkspaceLoggingConstants {
	public static final String MODULE_ID = "log";
	public static final String SITE_ITEM_ID = "server";
	
	private WorkspaceLoggingConstants() {}
}
