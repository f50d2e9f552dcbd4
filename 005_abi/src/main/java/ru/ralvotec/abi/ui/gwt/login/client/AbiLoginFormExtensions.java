package ru.ralvotec.abi.ui.gwt.login.client;

import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateLoginFormExtension;
import ru.ralvotec.abi.modules.security.login.gwt.client.LoginFormExtensions;
import ru.ralvotec.abi.modules.security.saml.gwt.client.extensions.SamlLoginFormExtension;

/**
 * Login form extensions of the application: certificate login and SAML login. Bound to
 * LoginFormExtensions by deferred binding in the login module, so both login screens get them.
 */
public class AbiLoginFormExtensions extends LoginFormExtensions {

  @Override
  protected void init() {
    extensions.add(new CertificateLoginFormExtension());
    extensions.add(new SamlLoginFormExtension());
  }
}
