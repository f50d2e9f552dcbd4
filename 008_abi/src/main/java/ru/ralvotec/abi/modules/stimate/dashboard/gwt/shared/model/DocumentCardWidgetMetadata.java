/*
 * Widget metadata naming a document configuration and a section, both kept as Strings and null
 * until set.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

public class DocumentCardWidgetMetadata extends WidgetMetadata {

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
