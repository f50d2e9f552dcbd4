/*
 * Bundles the document types and report types in one serializable model.
 */
package ru.ralvotec.abi.gateway.core.model;

import ru.ralvotec.abi.gateway.common.model.ReportType;

public class DocumentsInfo extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private DocumentType[] documentTypes;
	private ReportType[] reportTypes;

	public DocumentsInfo() {
	}

	/**
	 * Stores both arrays by reference. Either one may be null, as it is after the no-argument
	 * constructor.
	 */
	public DocumentsInfo(DocumentType[] documentTypes, ReportType[] reportTypes) {
		this.documentTypes = documentTypes;
		this.reportTypes = reportTypes;
	}

	public DocumentType[] getDocumentTypes() {
		return documentTypes;
	}

	public void setDocumentTypes(DocumentType[] documentTypes) {
		this.documentTypes = documentTypes;
	}

	public ReportType[] getReportTypes() {
		return reportTypes;
	}

	public void setReportTypes(ReportType[] reportTypes) {
		this.reportTypes = reportTypes;
	}

}
