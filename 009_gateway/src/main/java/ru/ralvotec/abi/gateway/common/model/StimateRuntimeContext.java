/*
 * Holds the runtime state for one object type: an active id and selected ids, plus either its own
 * section id or a link to a master context. A context built with a master has no section of its
 * own. It takes the section, the master active id and the master selected ids from that master,
 * which it asks again on each call.
 */
package ru.ralvotec.abi.gateway.common.model;

import java.io.Serializable;

/**
 * Данные из runtime (активная операция, выбранные id)
 */
public class StimateRuntimeContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sectionId;
	private String objType;
	private String activeId;
	private String[] selectedIds;
	/**
	 * Set only by the second constructor; null marks a top-level context.
	 */
	protected final StimateRuntimeContext masterContext;

	public StimateRuntimeContext(String sectionId, final String objType) {
		this.sectionId = sectionId;
		this.objType = objType;
		this.masterContext = null;
	}

	public StimateRuntimeContext(final String objType, final StimateRuntimeContext masterContext) {
		this.sectionId = null;
		this.objType = objType;
		this.masterContext = masterContext;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getActiveId() {
		return activeId;
	}

	public void setActiveId(String activeId) {
		this.activeId = activeId;
	}

	public String[] getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(String[] selectedIds) {
		this.selectedIds = selectedIds;
	}

	/**
	 * @return the masterActiveId
	 */
	public String getMasterActiveId() {
		if (masterContext != null) {
			return masterContext.getActiveId();
		}
		return null;
	}

	/**
	 * @return the masterSelectedIds
	 */
	public String[] getMasterSelectedIds() {
		if (masterContext != null) {
			return masterContext.getSelectedIds();
		}
		return null;
	}

	/**
	 * Follows the chain of masters, so a nested context reports the section id of the top context.
	 * Without a master, it returns the id given to the first constructor.
	 */
	public String getSectionId() {
		if (masterContext != null) {
			return masterContext.getSectionId();
		}
		return sectionId;
	}
}
