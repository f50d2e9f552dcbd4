/*
 * Names used to build deferred-file URLs: the path segment and the remove and downloadable query
 * parameters.
 */
package ru.ralvotec.common.io.deferred.shared;

public final class DeferredFilesConstants {

	private DeferredFilesConstants() {
	}

	public static final String DEFERRED_FILES_PATH = "deferredFiles";
	public static final String REMOVE_PARAMETER_NAME = "remove";
	public static final String DOWNLOADABLE_PARAMETER_NAME = "downloadable";
}
