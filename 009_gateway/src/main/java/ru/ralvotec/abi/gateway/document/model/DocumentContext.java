/*
 * Carries the identifiers that locate a document: a configuration id, an optional section id, an
 * optional parent id, and a document id that is filled in later. Instances come only from the
 * static factories, which set the first three fields. forDetails sets a parent, while each
 * forMaster overload leaves the parent null. The parent and document ids can still change through
 * setters, so a shared context is not immutable.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.core.model.DocumentType;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DocumentContext implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String docCfgId, sectionId, parentId;
	
	private String docId;
	
	private DocumentContext() {
		
	}
	
	private DocumentContext(String docCfgId, String sectionId, String parentId) {
		this.docCfgId = docCfgId;
		this.sectionId = sectionId;
		this.parentId = parentId;
	}
	
	public static DocumentContext forDetails(String docCfgId, String sectionId, String parentId) {
		return new DocumentContext(docCfgId, sectionId, parentId);
	}
	
	public static DocumentContext forMaster(String docCfgId, String sectionId) {
		return new DocumentContext(docCfgId, sectionId, null);
	}
	
	public static DocumentContext forMaster(String docCfgId) {
		return new DocumentContext(docCfgId, null, null);
	}
	
	/**
	 * A null type or section gives a null id instead of failing, so forMaster(null, null) builds a
	 * context with every field null.
	 */
	public static DocumentContext forMaster(DocumentType documentType, Section section) {
		String docCfgId = documentType != null ? documentType.getDocCfgId() : null;
		String sectionId = section != null ? section.getId() : null;
		return forMaster(docCfgId, sectionId);
	}

	public String getDocCfgId() {
		return docCfgId;
	}
	
	/**
	 * Converts the stored string on each call through SafeUtils.toInteger, and nothing is cached.
	 */
	public Integer getDocCfgIdAsInteger() {
		return SafeUtils.toInteger(docCfgId);
	}

	public String getSectionId() {
		return sectionId;
	}

	public String getParentId() {
		return parentId;
	}
	
	public String getDocId() {
		return docId;
	}

	@Override
	public String toString() {
		return "DocumentContext [docCfgId=" + docCfgId + ", sectionId="
				+ sectionId + ", parentId=" + parentId + ", docId=" + docId
				+ "]";
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	public void setDocId(String docId) {
		this.docId = docId;
	}
}
