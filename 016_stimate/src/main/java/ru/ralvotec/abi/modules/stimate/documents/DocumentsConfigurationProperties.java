/*
 * Holds Spring Boot settings bound from properties under stimate.documents, split into a grid
 * section and a navigation section, each a nested bean with its own setters. Unknown keys under
 * the prefix are ignored instead of failing the binding.
 */
package ru.ralvotec.abi.modules.stimate.documents;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = DocumentsConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class DocumentsConfigurationProperties {

    public static final String PREFIX = "stimate.documents";

    public static class Grid {
        /**
         * Left unset, this is false, so the flag is off by default; it binds from
         * stimate.documents.grid.disable-show-templates-dialog-context-menu-action through relaxed
         * property binding.
         */
        private boolean disableShowTemplatesDialogContextMenuAction;

        public boolean isDisableShowTemplatesDialogContextMenuAction() {
            return disableShowTemplatesDialogContextMenuAction;
        }

        public void setDisableShowTemplatesDialogContextMenuAction(boolean disableShowTemplatesDialogContextMenuAction) {
            this.disableShowTemplatesDialogContextMenuAction = disableShowTemplatesDialogContextMenuAction;
        }
    }

    public static class Navigation {
        /**
         * The full key, stimate.documents.navigation.disable-documents-grouping, spelled out so
         * the setting can be looked up by name.
         */
        public static final String DISABLE_DOCUMENTS_GROUPING = PREFIX + ".navigation.disable-documents-grouping";
        public static final boolean DISABLE_DOCUMENTS_GROUPING_DEFAULT = false;

        private boolean disableDocumentsGrouping = DISABLE_DOCUMENTS_GROUPING_DEFAULT;

        public boolean isDisableDocumentsGrouping() {
            return disableDocumentsGrouping;
        }

        public void setDisableDocumentsGrouping(boolean disableDocumentsGrouping) {
            this.disableDocumentsGrouping = disableDocumentsGrouping;
        }
    }

    /**
     * Both sections start as fresh instances, so getGrid and getNavigation return defaults when no
     * property is set; a setter given null would undo this.
     */
    private Grid grid = new Grid();
    private Navigation navigation = new Navigation();

    public Grid getGrid() {
        return grid;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public void setNavigation(Navigation navigation) {
        this.navigation = navigation;
    }

}
