/*
 * Extends the shared grid metadata with an array of field names marked as stored immediately. It
 * can also be built from another GridMetadata by taking over that object's settings.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid;

import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;

public class EntitiesGridMetadata extends GridMetadata {
    private static final long serialVersionUID = 1L;

    private String[] storedImmediatelyFieldNames;

    public EntitiesGridMetadata() {
    }

    /**
     * Passes nine settings from the source through the setters, covering the tree, columns,
     * images, colors, style, default sort and file attachment. storedImmediatelyFieldNames stays
     * null until it is set separately. A null metadata argument throws NullPointerException.
     */
    public EntitiesGridMetadata(GridMetadata metadata) {
        this.setTree(metadata.isTree());
        this.setTreeColumn(metadata.getTreeColumn());
        this.setColumns(metadata.getColumns());
        this.setImageFields(metadata.getImageFields());
        this.setColorField(metadata.getColorField());
        this.setStyleField(metadata.getStyleField());
        this.setBkClrField(metadata.getBkClrField());
        this.setDefaultSortFields(metadata.getDefaultSortFields());
        this.setCanAttachFiles(metadata.isCanAttachFiles());
    }

    public String[] getStoredImmediatelyFieldNames() {
        return storedImmediatelyFieldNames;
    }

    public void setStoredImmediatelyFieldNames(String[] storedImmediatelyFieldNames) {
        this.storedImmediatelyFieldNames = storedImmediatelyFieldNames;
    }
}
