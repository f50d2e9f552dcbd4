/*
 * Contract for an editor that can restore its settings to defaults.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client.editor;

public interface PreferencesEditorWithDefaults {

    void resetToDefaults();
}
