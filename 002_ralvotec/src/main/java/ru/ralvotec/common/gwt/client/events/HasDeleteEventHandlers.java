/*
 * Combines before-delete and after-delete handler registration for one item type T.
 */
package ru.ralvotec.common.gwt.client.events;

public interface HasDeleteEventHandlers<T> extends BeforeDeleteEvent.HasBeforeDeleteEventHandlers<T>, AfterDeleteEvent.HasAfterDeleteHandlers<T> {
}
