/*
 * Combines before-save and after-save handler registration for one item type T.
 */
package ru.ralvotec.common.gwt.client.events;

public interface HasSaveEventHandlers<T> extends BeforeSaveEvent.HasBeforeSaveEventHandlers<T>, AfterSaveEvent.HasAfterSaveEventHandlers<T> {
}
