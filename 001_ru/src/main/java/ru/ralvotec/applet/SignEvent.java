/*
 * An immutable value that carries a signing choice from CertificatesPanel to a SignHandler: the
 * key store type name, the key alias in that store and its certificate. All three fields are final
 * and set once, in the constructor.
 */
package ru.ralvotec.applet;

import java.security.cert.X509Certificate;

/**
 * Событие подписи аплета: выбранные хранилище, псевдоним ключа и сертификат.
 */
public class SignEvent {

    private final String keyStore;
    private final String alias;
    private final X509Certificate certificate;

    public SignEvent(String keyStore, String alias, X509Certificate certificate) {
        this.keyStore = keyStore;
        this.alias = alias;
        this.certificate = certificate;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
