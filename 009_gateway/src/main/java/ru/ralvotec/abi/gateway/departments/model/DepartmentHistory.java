/*
 * Describes a department's history as mapped from protocol nodes. The "ObjRef" and "Text"
 * attributes fill the attached organization's id and name. Each "item" node under "Items" becomes
 * one NameHistory entry with a date and a title. Lombok generates the accessors for both classes.
 */
package ru.ralvotec.abi.gateway.departments.model;

import java.util.Arrays;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

@Getter
@Setter
public class DepartmentHistory extends BaseStimateNamedModel {

	private static final long serialVersionUID = 1L;

	@StimlNodeAttribute("ObjRef")
	private int attachedOrganizationId;

	@StimlNodeAttribute("Text")
	private String attachedOrganizationName;

	private String title;

	@Getter
	@Setter
	public static class NameHistory extends BaseStimateNamedModel {

		private Date usedDate;
		private String title;

		@Override
		public String toString() {
			return "NameHistory [usedDate=" + usedDate + ", title=" + title + "]";
		}
	}

	/**
	 * This array may stay null when no items are mapped; in that case toString prints "null" for
	 * it through Arrays.toString.
	 */
	@StimlNodes(nodeNames = "item", value = "Items")
	private NameHistory[] namesHistory;

	@Override
	public String toString() {
		return "DepartmentHistory [attachedOrganizationId=" + attachedOrganizationId + ", attachedOrganizationName="
				+ attachedOrganizationName + ", title=" + title + ", namesHistory=" + Arrays.toString(namesHistory)
				+ "]";
	}
}
