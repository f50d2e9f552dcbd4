package ru.ralvotec.abi.modules.security.login.gwt.client.extensions;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.function.Consumer;

/**
 * Hook that lets a module add controls to the login form body and use the form's mask and message
 * UI.
 */
public interface LoginFormExtension {
  public interface LoginExtensionUI {
    void mask(String message);
    void unmask();
    void showMessage(String title, String message);
  }
  void init(LoginExtensionUI ui);
  /**
   * The implementation reports completion through the callback, so it may finish asynchronously.
   */
  void extendBody(LoginExtensionUI ui, VerticalLayoutContainer body, AsyncCallback<Void> callback);

  /**
   * Certificate login: the signature made for the login; an extension without certificate login never calls
   * back.
   */
  default void getSign(Consumer<String> callback) {
  }

  /**
   * Certificate login with the given signature (null - sign interactively) and, optionally, the user to log
   * in as; an extension without certificate login ignores it.
   */
  default void loginByCertificate() {
  }

  default void loginByCertificate(String sign) {
  }

  default void loginByCertificate(String sign, String userId) {
  }
}
