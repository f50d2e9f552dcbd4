/*
 * Serializable filter set for a paged log query. It extends the grid paging request with date
 * bounds, a free-text query, a level list, and thread, logger and message filters. It only carries
 * values and applies none of them itself.
 */
package ru.ralvotec.abi.modules.logging.rest;

import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.common.shared.GridPagingRequest;

/**
 * Запрос страницы журнала с фильтрами: период (начало включительно, конец исключительно), строка поиска,
 * уровни, поток, логгер и сообщение.
 */
public class LogRequest extends GridPagingRequest {

	private static final long serialVersionUID = 1L;

	private Date dateFrom;

	/**
	 * Exclusive bound, so a one-day range runs from that day's midnight to the next midnight.
	 */
	private Date dateTo;

	private String searchQuery;

	/**
	 * Numeric logback levels such as 20000 for INFO, the same values ServerLogModel carries.
	 */
	private List<Integer> levels;

	private String thread;

	private String logger;

	private String message;

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public List<Integer> getLevels() {
		return levels;
	}

	public void setLevels(List<Integer> levels) {
		this.levels = levels;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getLogger() {
		return logger;
	}

	public void setLogger(String logger) {
		this.logger = logger;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
