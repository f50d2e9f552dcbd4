package ru.ralvotec.abi.liquibase.spring;

/**
 * It is the interface for liquibase change log
 */
public interface ChangeLog extends AutoCloseable {
	/**
	 * @return changeset
	 */
	public String getChangeLog();
}
