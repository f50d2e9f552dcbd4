/*
 * Binds the properties under workspace.security.ssl, ignoring unknown keys, to the path and
 * password of an additional key store. The full property names are exposed as constants so that
 * WorkspaceSslInitializer can read the same values directly from the environment, before beans
 * such as this one are created.
 */
package ru.ralvotec.workspace.boot.app.initializers;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = SslProperties.PREFIX, ignoreUnknownFields = true)
public class SslProperties {
  public static final String PREFIX = "workspace.security.ssl";
  public static final String KEY_STORE_PATH_PROP_NAME = PREFIX + ".additional-key-store-path";
  public static final String KEY_STORE_PASSWORD_PROP_NAME = PREFIX + ".additional-key-store-password";

  private String additionalKeyStorePath;
  private String additionalKeyStorePassword;

  public String getAdditionalKeyStorePath() {
    return additionalKeyStorePath;
  }

  public void setAdditionalKeyStorePath(String additionalKeyStorePath) {
    this.additionalKeyStorePath = additionalKeyStorePath;
  }

  public String getAdditionalKeyStorePassword() {
    return additionalKeyStorePassword;
  }

  public void setAdditionalKeyStorePassword(String additionalKeyStorePassword) {
    this.additionalKeyStorePassword = additionalKeyStorePassword;
  }
}
