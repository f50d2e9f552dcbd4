/*
 * Table metadata for one document detail. It adds text and HTML text field names, menu tool
 * metadata and a section GUID to the base table fields. asDocumentMetadata turns it into a
 * master-style DocumentMetadata.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;

public class DocumentDetailMetadata extends BaseTableMetadata<DocumentDetailMetadata> {

	private static final long serialVersionUID = 1L;
	
	private String textField;
	
	private BaseToolMetadata[] menuMetadata;
	
	private String htmlTextField;
	
	private String sectionGuid;

	public String getTextField() {
		return textField;
	}

	public void setTextField(String textField) {
		this.textField = textField;
	}

	public BaseToolMetadata[] getMenuMetadata() {
		return menuMetadata;
	}

	public void setMenuMetadata(BaseToolMetadata[] menuMetadata) {
		this.menuMetadata = menuMetadata;
	}
	
	/**
	 * Copies only fields, grid and details. The text fields, menu metadata and section GUID are
	 * dropped. setDetails accepts getDetails because both classes use DocumentDetailMetadata as
	 * the BaseTableMetadata type argument.
	 */
	public DocumentMetadata asDocumentMetadata() {
		DocumentMetadata dm = new DocumentMetadata();
		dm.setFields(getFields());
		dm.setGrid(getGrid());
		dm.setDetails(getDetails());
		return dm;
	}

	public String getHtmlTextField() {
		return htmlTextField;
	}

	public void setHtmlTextField(String htmlTextField) {
		this.htmlTextField = htmlTextField;
	}

	public String getSectionGuid() {
		return sectionGuid;
	}

	public void setSectionGuid(String sectionGuid) {
		this.sectionGuid = sectionGuid;
	}
}
