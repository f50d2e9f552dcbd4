/*
 * Wraps another HandlerRegistration and forwards removeHandler to it.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.HandlerRegistration;

public class DelegatingHandlerRegistration implements HandlerRegistration {

  private final HandlerRegistration delegate;

  public DelegatingHandlerRegistration(HandlerRegistration registration) {
    // A null registration is accepted here and fails only when removeHandler is called.
    this.delegate = registration;
  }

  @Override
  public void removeHandler() {
    delegate.removeHandler();
  }

}
