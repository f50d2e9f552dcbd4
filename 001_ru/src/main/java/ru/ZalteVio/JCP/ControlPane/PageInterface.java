package ru.ZalteVio.JCP.ControlPane;

import javax.swing.JPanel;

/**
 * A page of the control panel. The name of its panel is the tab title.
 */
public interface PageInterface {

    /** Called once when the page is added to the panel. */
    void setMaster(MainControlPane master);

    JPanel getPage();

    /** Stores the page's changes. @return whether everything was stored */
    boolean apply();

    /** Whether the page has changes not stored yet. */
    boolean isModified();
}
