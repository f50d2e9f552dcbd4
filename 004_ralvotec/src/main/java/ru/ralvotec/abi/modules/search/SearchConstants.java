/*
 * Holds the module id and the security object class, both the string search.
 */
package ru.ralvotec.abi.modules.search;

public class SearchConstants {
	
	public static final String MODULE_ID = "search";
	public static final String SECURITY_OBJECT_CLASS= "search";

}
