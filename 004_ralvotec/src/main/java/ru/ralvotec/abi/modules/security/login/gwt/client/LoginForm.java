/*
 * Contract for a GWT login form: it supplies its widget, initialises asynchronously from a token,
 * validates its input and may renew expired passwords.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.function.Consumer;

public interface LoginForm {
  Widget asWidget();

  String getUnsecuredToken();

  void init(String unsecuredToken, AsyncCallback<Void> callback);

  boolean validate();

  boolean canRenewExpiredPassword();

  void renewExpiredPassword(Consumer<String> callback);
}
