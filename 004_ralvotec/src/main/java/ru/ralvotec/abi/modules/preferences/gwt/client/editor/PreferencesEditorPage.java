package ru.ralvotec.abi.modules.preferences.gwt.client.editor;

import com.google.gwt.user.client.ui.Widget;

public interface PreferencesEditorPage {

    String getId();

    String getName();

    /**
     * Null places the page at the root; otherwise it must be the id of another page.
     */
    default String getCategoryId() {
        return null;
    }
    
    /**
     * Method should to return page view, that will be shown, if page is selected in preferences tree
     */
    Widget createView();

    /**
     * Returns 0 unless overridden; the manager tree shown here does not read it.
     */
    default int getOrder() {
        return 0;
    }
}
