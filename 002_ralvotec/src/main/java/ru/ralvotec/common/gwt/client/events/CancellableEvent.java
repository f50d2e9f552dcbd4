/*
 * Lets a handler mark an event cancelled so that whoever fired it can read the mark back.
 */
package ru.ralvotec.common.gwt.client.events;

public interface CancellableEvent {

  boolean isCancelled();

  void setCancelled(boolean cancelled);

}
