/*
 * Read-only bean of a string id and Date start and end; nothing here assigns the fields, so each
 * stays null until filled from outside.
 */
package ru.ralvotec.abi.gateway.salary.model;

import java.util.Date;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * One post of a person's job history.
 */
public class JobHistoryItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private Date endDate;
	private String id;
	private Date startDate;

	public Date getEndDate() {
		return endDate;
	}

	public String getId() {
		return id;
	}

	public Date getStartDate() {
		return startDate;
	}
}
