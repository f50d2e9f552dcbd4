/*
 * Carries a new support request: the sender's contact details, theme, description and attached
 * files, with no checks on any field.
 */
package ru.ralvotec.abi.gateway.support.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A new request to the support service: who sends it, its theme and description, attached files.
 */
public class SupportRequestParams extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * The sender's name is held in three parts: surname, given name and patronymic.
	 */
	private String surname;
	private String name;
	private String patronymic;
	private String email;
	private String phone;
	private String jobTitle;
	private String theme;
	private String description;
	/**
	 * Null until set; the setter keeps the array it is given, so later changes to that array show
	 * up in these params.
	 */
	private SupportRequestAttachment[] attachments;

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPatronymic() {
		return patronymic;
	}

	public void setPatronymic(String patronymic) {
		this.patronymic = patronymic;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SupportRequestAttachment[] getAttachments() {
		return attachments;
	}

	public void setAttachments(SupportRequestAttachment[] attachments) {
		this.attachments = attachments;
	}
}
