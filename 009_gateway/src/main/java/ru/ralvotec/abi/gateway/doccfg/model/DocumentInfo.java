/*
 * Holds three string ids that place a document: the document's own id, its configuration id and
 * its section id, all mutable and null until set.
 */
package ru.ralvotec.abi.gateway.doccfg.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Where a document opens: its configuration and section.
 */
public class DocumentInfo extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing links the three ids; setting one leaves the others unchanged.
	 */
	private String docCfgId;
	private String documentId;
	private String sectionId;

	public String getDocCfgId() {
		return docCfgId;
	}

	public void setDocCfgId(String docCfgId) {
		this.docCfgId = docCfgId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
}
