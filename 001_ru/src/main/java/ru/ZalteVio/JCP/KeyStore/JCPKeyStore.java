/*
 * Adapts a ContainerStore of private-key containers and a TrustStore of trusted certificates to
 * the KeyStoreSpi contract under a single alias space. Reads look in the containers first and fall
 * back to the trust store. Writes made through this class keep each alias in at most one of the
 * two. Loading opens the container medium and then reads trusted certificates from the stream;
 * storing writes only the trusted certificates.
 */
package ru.ZalteVio.JCP.KeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Хранилище JCP: ключевые контейнеры носителя и доверенные сертификаты.
 */
public class JCPKeyStore extends KeyStoreSpi {

    private final ContainerStore containers;
    private final TrustStore trust;
    private final String name;

    public JCPKeyStore(ContainerStore containers, TrustStore trust, String name) {
        this.containers = containers;
        this.trust = trust;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        return containers.getKey(alias, password);
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        return containers.getChain(alias);
    }

    public Certificate engineGetCertificate(String alias) {
        // A key entry answers with the first certificate of its chain; only aliases with no
        // container or no chain go to the trust store.
        Certificate[] chain = containers.getChain(alias);
        if (chain != null && chain.length > 0) {
            return chain[0];
        }
        return trust.engineGetCertificate(alias);
    }

    public Date engineGetCreationDate(String alias) {
        Date d = containers.getDate(alias);
        return d != null ? d : trust.engineGetCreationDate(alias);
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
        // Only private keys are stored; the error message carries the store name and alias.
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException(name + ": " + alias);
        }
        // Deletes any trusted certificate under the same alias first, so the alias becomes a key
        // entry only.
        trust.engineDeleteEntry(alias);
        containers.put(alias, (PrivateKey)key, password, chain);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Keys in encoded, already protected form are never accepted.
        throw new KeyStoreException(name + ": " + alias);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // An alias owned by a key container cannot be reused for a trusted certificate.
        if (containers.contains(alias)) {
            throw new KeyStoreException(name + ": " + alias);
        }
        trust.engineSetCertificateEntry(alias, cert);
    }

    public void engineDeleteEntry(String alias) {
        // Containers take precedence: the trust store is touched only when no container had the
        // alias.
        if (!containers.remove(alias)) {
            trust.engineDeleteEntry(alias);
        }
    }

    public Enumeration<String> engineAliases() {
        // Container aliases come first, then trusted ones; the write rules keep the two sets
        // apart.
        Vector<String> all = new Vector<String>();
        for (Enumeration<String> e = containers.aliases(); e.hasMoreElements();) {
            all.add(e.nextElement());
        }
        for (Enumeration<String> e = trust.engineAliases(); e.hasMoreElements();) {
            all.add(e.nextElement());
        }
        return all.elements();
    }

    public boolean engineContainsAlias(String alias) {
        return containers.contains(alias) || trust.engineContainsAlias(alias);
    }

    public int engineSize() {
        // Sums the sizes of both stores, relying on their aliases being disjoint.
        return containers.size() + trust.engineSize();
    }

    public boolean engineIsKeyEntry(String alias) {
        return containers.contains(alias);
    }

    public boolean engineIsCertificateEntry(String alias) {
        return trust.engineIsCertificateEntry(alias);
    }

    public String engineGetCertificateAlias(Certificate cert) {
        // Compares the given certificate with the first element of each container's chain, in
        // alias order, before asking the trust store.
        for (Enumeration<String> e = containers.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Certificate[] chain = containers.getChain(alias);
            if (chain != null && chain.length > 0 && chain[0].equals(cert)) {
                return alias;
            }
        }
        return trust.engineGetCertificateAlias(cert);
    }

    /** Доверенные сертификаты пишутся в поток; контейнеры остаются на носителе. */
    public void engineStore(OutputStream stream, char[] password) throws IOException, CertificateException {
        // The password goes to the trust store only, and the containers are not written.
        trust.engineStore(stream, password);
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        // Opens the container medium first; if it is absent, the IOException stops the call before
        // any trusted certificates are read.
        containers.load();
        trust.engineLoad(stream, password);
    }
}
