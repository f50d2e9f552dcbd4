package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

/**
 * Adds document configuration and section ids, as Strings, to list widget metadata; the Grid or
 * Strip type comes from ListWidgetMetadata.
 */
public class DocumentsListWidgetMetadata extends ListWidgetMetadata {

    private static final long serialVersionUID = 1;

    private String docCfgId;

    private String sectionId;

    public String getDocCfgId() {
        return docCfgId;
    }

    public void setDocCfgId(String docCfgId) {
        this.docCfgId = docCfgId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }
}
