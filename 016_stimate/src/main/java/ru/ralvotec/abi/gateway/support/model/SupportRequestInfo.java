/*
 * Carries a support request's fields as the server sends them; all but the id are plain strings,
 * with no parsing or validation here.
 */
package ru.ralvotec.abi.gateway.support.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A request to the support service as the Stimate server lists it.
 */
public class SupportRequestInfo extends BaseStimateModel {
	/**
	 * Matters for Java serialization: changing it makes instances serialized with the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive int, so a request whose id was never set reads as 0 rather than null.
	 */
	private int id;
	/**
	 * Time, time limit and rating are kept as strings, so their format is whatever the sender
	 * used.
	 */
	private String time;
	private String number;
	private String theme;
	private String timeLimit;
	private String status;
	private String executor;
	private String solution;
	private String user;
	private String description;
	private String comment;
	private String rating;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(String timeLimit) {
		this.timeLimit = timeLimit;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getSolution() {
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}
}
