package ru.ralvotec.abi.liquibase.spring.impl;

import ru.ralvotec.abi.liquibase.spring.ChangeLog;

/**
 * The implementation of ChangeLog for simple url
 */
public class SimpleChangeLog
	implements ChangeLog
{
	/**
	 * Returned unchanged; any URL or path form is accepted without checks.
	 */
	private final String changeLog;
	
	/**
	 * @param changeLog url for changeset
	 */
	public SimpleChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

	@Override
	public String getChangeLog() {
		return changeLog;
	}

	/**
	 * Holds no resources, so closing is a no-op and may be repeated.
	 */
	@Override
	public void close() throws Exception {
		// Nothing to do
	}

}
