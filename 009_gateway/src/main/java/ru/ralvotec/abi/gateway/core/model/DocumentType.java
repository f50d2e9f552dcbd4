/*
 * Named model for a document type, identified by docCfgId, with a deep value that defaults to 0.
 */
package ru.ralvotec.abi.gateway.core.model;

public class DocumentType extends BaseStimateNamedModel {
	private static final long serialVersionUID = 1L;
	private String docCfgId;
	private int deep = 0;

	public DocumentType() {
	}
	
	public DocumentType(String docCfgId) {
		this.docCfgId = docCfgId;
	}

	public String getDocCfgId() {
		return docCfgId;
	}

	public void setDocCfgId(String docCfgId) {
		this.docCfgId = docCfgId;
	}

	@Override
	public String toString() {
		// Prints only the fields declared in this class, not the inherited ones.
		return "DocumentType [docCfgId=" + docCfgId + ", deep=" + deep +"]";
	}

	public int getDeep() {
		return deep;
	}

	public void setDeep(int deep) {
		this.deep = deep;
	}

}
