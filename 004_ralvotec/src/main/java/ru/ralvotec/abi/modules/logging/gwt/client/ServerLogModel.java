/*
 * Serializable bean holding one server log record for the log tables. It has only getters and
 * setters.
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

import java.io.Serializable;

/**
 * Запись журнала сервера из индекса Elasticsearch: уровень - числовое значение уровня logback, время -
 * миллисекунды эпохи; текст исключения загружается только для подробного просмотра.
 */
public class ServerLogModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * Numeric logback level value, the form LogViewUtils.levelNumberToString turns into a name.
	 */
	private Integer level;

	private String logger;

	private String message;

	/**
	 * Milliseconds since the epoch, the form LogViewUtils.logTimestampToString formats.
	 */
	private Long timestamp;

	private String thread;

	/**
	 * Held as plain text, not as a Throwable object.
	 */
	private String throwable;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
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

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getThrowable() {
		return throwable;
	}

	public void setThrowable(String throwable) {
		this.throwable = throwable;
	}
}
