/*
 * Shared identifiers for the programs module, its navigation item and permissions.
 */
package ru.ralvotec.abi.modules.stimate.programs;

@SuppressWarnings("javadoc")
public class ProgramsConstants
{
    public static final String MODULE_ID = "stimate.programs";
    public static final String MANAGER_SITE_ITEM_ID = "manager";
}
