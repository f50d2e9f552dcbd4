/*
 * Describes a workplace section as a tree: each section carries its own documents, reports and
 * nested sections, along with an id, class id, image and name. Every field can be replaced through
 * its setter.
 */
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
	/**
	 * Sections nest to any depth through this array, so a walk over the tree must stop where it is
	 * null or empty.
	 */
	private Section[] sections;

	public Section() {
	}

	/**
	 * Only the id is set; the arrays and other strings stay null until their setters are called.
	 */
	public Section(String id) {
		this.id = id;
	}


	public String getClsid() {
		return clsid;
	}

	public void setClsid(String clsid) {
		this.clsid = clsid;
	}

	public DocumentType[] getDocuments() {
		return documents;
	}

	public void setDocuments(DocumentType[] documents) {
		this.documents = documents;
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

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ReportType[] getReports() {
		return reports;
	}

	public void setReports(ReportType[] reports) {
		this.reports = reports;
	}

	public Section[] getSections() {
		return sections;
	}

	public void setSections(Section[] sections) {
		this.sections = sections;
	}
}
