/*
 * Holds the identifier string of the updater module.
 */
package ru.ralvotec.workspace.updater;

public class UpdaterConstants {

  public static final String MODULE_ID = "workspace.updater";

}
