/*
 * Serializable pair of a view identifier and a cell's data path, sent to ReportService calls so
 * the server can locate the cell; the public no-argument constructor and setters allow RPC
 * serialization to rebuild it.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing;

import java.io.Serializable;

/**
 * Сокращенная версия ReportCell
 */
public class ReportCellIdentity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String viewIdent;
	private String path;

	public ReportCellIdentity() {
	}

	public ReportCellIdentity(String viewIdent, String path) {
		this.viewIdent = viewIdent;
		this.path = path;
	}

	public String getViewIdent() {
		return viewIdent;
	}

	public void setViewIdent(String viewIdent) {
		this.viewIdent = viewIdent;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
