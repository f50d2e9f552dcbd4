/*
 * Holds eight strings with getters only: a page's caption and tag and the properties that locate
 * the view showing it, such as class id, module, path and program id.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * A page of a personal card block and the view that shows it.
 */
public class PageBlockMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String clsid;
	private String module;
	private String objType;
	private String path;
	private String prm;
	private String progId;
	private String tag;

	public String getCaption() {
		return caption;
	}

	public String getClsid() {
		return clsid;
	}

	public String getModule() {
		return module;
	}

	public String getObjType() {
		return objType;
	}

	public String getPath() {
		return path;
	}

	public String getPrm() {
		return prm;
	}

	public String getProgId() {
		return progId;
	}

	public String getTag() {
		return tag;
	}
}
