/*
 * Contract for an editor that reports unsaved changes and can save them.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client.editor;

public interface PersistablePreferencesEditor {

    void save();

    boolean isModified();
}
