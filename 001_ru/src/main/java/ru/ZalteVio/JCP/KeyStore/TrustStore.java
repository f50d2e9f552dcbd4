/*
 * Implements a KeyStoreSpi that holds only trusted certificates, each with the time it was added,
 * in two insertion-ordered maps keyed by alias. Entries are added, replaced and removed in both
 * maps together, so an alias present in certs always has a date. Key-entry setters throw
 * KeyStoreException and key getters return null. engineStore writes every entry in insertion
 * order, and engineLoad reads that format back, replacing whatever the store held; both ignore the
 * password.
 */
package ru.ZalteVio.JCP.KeyStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Хранилище доверенных сертификатов ("CertStore").
 * Формат файла: для каждого сертификата - псевдоним, время добавления, длина и DER-кодировка.
 */
public class TrustStore extends KeyStoreSpi {

    /**
     * LinkedHashMap keeps insertion order, so aliases enumerate and are written in the order first
     * added; replacing an alias keeps its position.
     */
    private final Map<String, Certificate> certs = new LinkedHashMap<String, Certificate>();
    private final Map<String, Date> dates = new LinkedHashMap<String, Date>();

    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    public Certificate engineGetCertificate(String alias) {
        return certs.get(alias);
    }

    public Date engineGetCreationDate(String alias) {
        return dates.get(alias);
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
        throw new KeyStoreException("TrustStore holds certificates only");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("TrustStore holds certificates only");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) {
        // An existing alias is overwritten and its date reset to now.
        certs.put(alias, cert);
        dates.put(alias, new Date());
    }

    public void engineDeleteEntry(String alias) {
        certs.remove(alias);
        dates.remove(alias);
    }

    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certs.keySet());
    }

    public boolean engineContainsAlias(String alias) {
        return certs.containsKey(alias);
    }

    public int engineSize() {
        return certs.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    public boolean engineIsCertificateEntry(String alias) {
        return certs.containsKey(alias);
    }

    /**
     * Linear scan by equals; when the same certificate sits under several aliases, the earliest
     * added one is returned.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> e : certs.entrySet()) {
            if (e.getValue().equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException, CertificateException {
        DataOutputStream out = new DataOutputStream(stream);
        for (Map.Entry<String, Certificate> e : certs.entrySet()) {
            // Each entry is written as the alias via writeUTF (2-byte length plus modified UTF-8),
            // 8-byte milliseconds, a 4-byte DER length, then the DER bytes.
            byte[] der = e.getValue().getEncoded();
            out.writeUTF(e.getKey());
            out.writeLong(dates.get(e.getKey()).getTime());
            out.writeInt(der.length);
            out.write(der);
        }
        // The stream is only flushed, not closed, so the caller keeps ownership of it.
        out.flush();
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        // The store is cleared first, so a failed load leaves only the entries read before the
        // failure.
        certs.clear();
        dates.clear();
        // A null stream yields an empty store, matching KeyStore.load(null, ...) use.
        if (stream == null) {
            return;
        }
        DataInputStream in = new DataInputStream(stream);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        while (true) {
            String alias;
            try {
                // End of stream is accepted only before an alias; an EOF inside an entry
                // propagates as EOFException.
                alias = in.readUTF();
            } catch (EOFException end) {
                return;
            }
            Date date = new Date(in.readLong());
            byte[] der = new byte[in.readInt()];
            in.readFully(der);
            // A repeated alias in the file replaces the earlier certificate and date.
            certs.put(alias, cf.generateCertificate(new ByteArrayInputStream(der)));
            dates.put(alias, date);
        }
    }
}
