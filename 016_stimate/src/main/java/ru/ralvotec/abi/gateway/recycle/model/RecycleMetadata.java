package ru.ralvotec.abi.gateway.recycle.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * What is needed to show a removed object from the recycle bin: the object, its type, the page
 * (section) that shows it, its title and whether the page shows it as a card (planeView = "1").
 */
public class RecycleMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String objType;
	private String pageId;
	private String title;
	private String planeView;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPlaneView() {
		return planeView;
	}

	public void setPlaneView(String planeView) {
		this.planeView = planeView;
	}
}
