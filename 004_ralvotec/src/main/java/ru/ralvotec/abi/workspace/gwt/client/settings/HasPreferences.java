package ru.ralvotec.abi.workspace.gwt.client.settings;

/**
 * Компонент, которому можно передать узел настроек и получить его обратно
 */
public interface HasPreferences {
    
    /**
     * Hands the component the node to read its settings from and write them to.
     */
    public void setPreferences(PreferencesNode preferences);
    
    /**
     * Returns the node last given to the component.
     */
    public PreferencesNode getPreferences();

}
