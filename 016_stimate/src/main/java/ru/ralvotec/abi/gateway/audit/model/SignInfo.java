package ru.ralvotec.abi.gateway.audit.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A signature of a Stimate object, as the audit module lists it: when and by whom it was made,
 * its text and whether it is valid.
 */
public class SignInfo extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String time;
	private String user;
	private String text;
	private Boolean valid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Boolean getValid() {
		return valid;
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}
}
