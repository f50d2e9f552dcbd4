/*
 * Runs as a context initializer before beans are created. When both the additional key store path
 * and its password are present in the environment, it hands them to WorkspaceSslConfig to
 * initialize the default trust store with that key store. If either value is missing or empty, it
 * logs the fact and leaves the default store in place. Any failure while loading is logged and
 * rethrown unchecked, which stops context startup.
 */
package ru.ralvotec.workspace.boot.app.initializers;

import com.google.common.base.Strings;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

import ru.ralvotec.common.ssl.WorkspaceSslConfig;

public class WorkspaceSslInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  private static final Logger log = LoggerFactory.getLogger(WorkspaceSslInitializer.class);

  @Override
  public void initialize(ConfigurableApplicationContext applicationContext) {
    ConfigurableEnvironment environment = applicationContext.getEnvironment();
    String keyStorePath = environment.getProperty(SslProperties.KEY_STORE_PATH_PROP_NAME);
    String keyStorePassword = environment.getProperty(SslProperties.KEY_STORE_PASSWORD_PROP_NAME);

    // Both values are required, so a path with an empty password is treated the same as no setting
    // at all.
    if (Strings.isNullOrEmpty(keyStorePath) || Strings.isNullOrEmpty(keyStorePassword)) {
      log.info("{} and {} properties for additional keystore not found. Default keystore will be used", SslProperties.KEY_STORE_PATH_PROP_NAME
                , SslProperties.KEY_STORE_PASSWORD_PROP_NAME);
      return;
    }

    try {
      WorkspaceSslConfig.initDefaultTrustStoreWithAdditionalKeyStore(keyStorePath, keyStorePassword);
    } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException
        | IOException ex) {
      log.error("Cannot initialize custom ssl context", ex);
      // Wrapped in an unchecked exception because initialize cannot declare the checked
      // exceptions; it then propagates out of context startup.
      throw new RuntimeException("Cannot initialize custom ssl context", ex);
    }
  }
}
