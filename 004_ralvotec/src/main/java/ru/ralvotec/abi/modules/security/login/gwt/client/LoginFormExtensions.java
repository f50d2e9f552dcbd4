/*
 * Holds the login form extensions that a subclass registers in init(); callers receive a read-only
 * view of the list.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.modules.security.login.gwt.client.extensions.LoginFormExtension;

public abstract class LoginFormExtensions {

  protected final List<LoginFormExtension> extensions = new ArrayList<>();

  public LoginFormExtensions() {
    init();
  }

  public List<LoginFormExtension> get() {
    return Collections.unmodifiableList(extensions);
  }

  /**
   * Called from the base constructor, before any subclass field initialisers have run.
   */
  protected abstract void init();
}
