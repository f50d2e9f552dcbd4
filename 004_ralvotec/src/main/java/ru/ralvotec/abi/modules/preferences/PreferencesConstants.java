/*
 * Holds the module id string that the preferences module's code shares.
 */
package ru.ralvotec.abi.modules.preferences;

public class PreferencesConstants {

    private PreferencesConstants() {}

    public static final String MODULE_ID = "preferences";
}
