package ru.ralvotec.abi.gateway.core.model;

import ru.ralvotec.abi.gateway.common.model.ReportType;

/**
 * A section of the workplace with its documents, reports and subsections.
 */
public class Section extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String clsid;
	private DocumentType[] documents;
	private String id;
	private String image;
	private String name;
	private ReportType[] reports;
	private Section[] sections;

	public Section() {
	}

	public Section(String id) {
		this.id = id;
	}


	public String getClsid() {
		return clsid;
	}

	public DocumentType[] getDocuments() {
		return documents;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public ReportType[] getReports() {
		return reports;
	}

	public Section[] getSections() {
		return sections;
	}
}
