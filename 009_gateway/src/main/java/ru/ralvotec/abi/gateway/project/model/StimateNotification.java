/*
 * Holds one server notification: id, title, text, time, a command and an int of options, all
 * mutable.
 */
package ru.ralvotec.abi.gateway.project.model;

import java.util.Date;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A notification of the Stimate server shown to the user.
 */
public class StimateNotification extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String command;
	private String id;
	/**
	 * Kept as a raw int; this class gives its bits no names.
	 */
	private int options;
	private String text;
	/**
	 * The Date is stored and returned as the same object, so a caller changing it changes the
	 * notification.
	 */
	private Date time;
	private String title;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOptions() {
		return options;
	}

	public void setOptions(int options) {
		this.options = options;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
