/*
 * Combines before-add and after-add handler registration for one item type T.
 */
package ru.ralvotec.common.gwt.client.events;

public interface HasAddEventHandlers<T> extends BeforeAddEvent.HasBeforeAddEventHandlers<T>, AfterAddEvent.HasAfterAddEventHandlers<T> {
}
