/*
 * Keys shared by the database login extensions: the "db" provider type and the names of the
 * attributes stored on UserInfo.
 */
package ru.ralvotec.abi.modules.security.extensions;

public final class DbSecurityConstants {

	public static final String PROVIDER_TYPE = "db";
	public static final String ATTR_USERNAME = "db.username";
	public static final String ATTR_ID = "db.id";
	public static final String ATTR_ENABLED = "db.enabled";
	
	private DbSecurityConstants() {
	}
}
