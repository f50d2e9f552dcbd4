/*
 * An empty interface with no methods, usable only as a marker type.
 */
package ru.ralvotec.rest.gwt.client;

public interface FutureRestService {
}
