package ru.ralvotec.common.gwt.client.events;

import com.google.web.bindery.event.shared.HandlerRegistration;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to store a number of {@link HandlerRegistration}s and to remove them all at once
 *
 */
public class MultipleHandlerRegistration implements HandlerRegistration {

  /**
   * A HashSet, so adding the same registration twice keeps one entry and removal order is
   * unspecified.
   */
  private final Set<HandlerRegistration> handlers = new HashSet<>();

  public MultipleHandlerRegistration add(HandlerRegistration registration) {
    handlers.add(registration);
    return this;
  }
  /**
   * Returns the live set, so changes made through it affect what removeHandler removes.
   */
  public Set<HandlerRegistration> getHandlers() {
    return handlers;
  }
  @Override
  public void removeHandler() {
    // If one removal throws, the loop stops and the set is not cleared, so the remaining
    // registrations stay.
    for (HandlerRegistration r : handlers) {
      r.removeHandler();
    }
    handlers.clear();
  }

  public void removeAllHandlers() {
    removeHandler();
  }

}
