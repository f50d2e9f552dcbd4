/*
 * Builds a merged trust store and installs it as the JVM-wide default for SSL. The JRE's bundled
 * cacerts store is loaded, and every alias from an extra JKS keystore, named by a Spring resource
 * location, is copied into it as a trusted certificate. The result is written to a temporary file,
 * and the javax.net.ssl trust store system properties are pointed at that file.
 */
package ru.ralvotec.common.ssl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;

public class WorkspaceSslConfig {
  private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceSslConfig.class);
  /**
   * Used only to open the JRE's cacerts file; the merged store is saved under the caller's
   * password instead.
   */
  private static final char[] CA_CERT_PWD = "changeit".toCharArray();

  /**
   * Calls are serialized on the class, so two callers cannot interleave their merges and property
   * updates.
   */
  public synchronized static void initDefaultTrustStoreWithAdditionalKeyStore(
      final String keyStoreResource, final String keyStorePassword)
      throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException,
      CertificateException, IOException {
    final KeyStore defaultKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // cacerts is expected under java.home/lib/security; if it is not there, Files.newInputStream
    // throws and nothing is changed.
    final Path ksPath = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
    try (final InputStream is = Files.newInputStream(ksPath)) {
      defaultKeyStore.load(is, CA_CERT_PWD);
    }
    final KeyStore additionalKeyStore = KeyStore.getInstance("JKS");
    try (final InputStream keyStoreStream =
        new DefaultResourceLoader().getResource(keyStoreResource).getInputStream()) {
      additionalKeyStore.load(keyStoreStream, keyStorePassword.toCharArray());
    } catch (final FileNotFoundException fnfe) {
      LOGGER.error("Cannot init additional keystore. File " + keyStoreResource + " not found");
      throw new RuntimeException(
          "Cannot init additional keystore. File " + keyStoreResource + " not found", fnfe);
    }
    final Enumeration<String> aliases = additionalKeyStore.aliases();
    while (aliases.hasMoreElements()) {
      final String alias = aliases.nextElement();
      // For a key entry only its certificate is taken, not the private key, and an alias already
      // present in cacerts is replaced.
      defaultKeyStore.setCertificateEntry(alias, additionalKeyStore.getCertificate(alias));
    }
    final File tmpKeyStoreFile = File.createTempFile("workspace", "keyStore.jks");
    try (final FileOutputStream fos = new FileOutputStream(tmpKeyStoreFile)) {
      // The merged store is saved with the extra keystore's password, and that password is then
      // published so the SSL layer can open the file.
      defaultKeyStore.store(fos, keyStorePassword.toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", tmpKeyStoreFile.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", keyStorePassword);
    LOGGER.info("javax.net.ssl.trustStore = " + tmpKeyStoreFile.getPath());

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Truststore now trusting: ");
      try {
        // PKIXParameters collects the store's trusted certificate entries as trust anchors; it
        // throws if there are none, and any failure is ignored because this block only logs.
        final PKIXParameters params = new PKIXParameters(defaultKeyStore);
        params.getTrustAnchors().stream().map(TrustAnchor::getTrustedCert)
            .map(X509Certificate::getSubjectDN)
            .forEach(subject -> LOGGER.debug(subject.toString()));
      } catch (final Exception e) {
        // No need if no log
      }
    }
  }
}
