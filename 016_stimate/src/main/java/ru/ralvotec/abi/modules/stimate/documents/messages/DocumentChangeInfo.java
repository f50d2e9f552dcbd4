/*
 * Mutable pair of a section id and a document configuration id that names one changed document.
 */
package ru.ralvotec.abi.modules.stimate.documents.messages;

public class DocumentChangeInfo {

	private String sectionId;
	private String docCfgId;
	
	/**
	 * Leaves both ids null so they can be filled later through the setters.
	 */
	public DocumentChangeInfo() {
	}
	
	public DocumentChangeInfo(String sectionId, String docCfgId) {
		this.sectionId = sectionId;
		this.docCfgId = docCfgId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getDocCfgId() {
		return docCfgId;
	}

	public void setDocCfgId(String docCfgId) {
		this.docCfgId = docCfgId;
	}
	
}
