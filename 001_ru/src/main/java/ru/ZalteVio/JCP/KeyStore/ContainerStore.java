/*
 * Keeps key containers in memory, keyed by alias in insertion order. Each container holds a
 * private key, an optional password, a certificate chain and the time it was stored. Every public
 * method is synchronized on the store. load only opens and locks the reader when one is given, and
 * entries appear only through put.
 */
package ru.ZalteVio.JCP.KeyStore;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ключевые контейнеры одного носителя: закрытый ключ, его пароль и цепочка сертификатов.
 * Носитель открывается считывателем при загрузке; без считывателя контейнеры хранятся в памяти.
 */
public class ContainerStore {

    /**
     * Copies the password and chain on creation. The date is the moment put was called, so
     * replacing an alias renews it.
     */
    private static final class Container {
        final PrivateKey key;
        final char[] password;
        final Certificate[] chain;
        final Date date = new Date();

        Container(PrivateKey key, char[] password, Certificate[] chain) {
            this.key = key;
            this.password = password == null ? null : password.clone();
            this.chain = chain == null ? null : chain.clone();
        }
    }

    private final ReaderInterface reader;
    /**
     * LinkedHashMap keeps aliases in the order they were first put.
     */
    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();

    public ContainerStore(ReaderInterface reader) {
        this.reader = reader;
    }

    /** Открывает носитель; IOException, если носителя нет. */
    public synchronized void load() throws IOException {
        // load must succeed before lock is called; with no reader, nothing happens.
        if (reader != null) {
            reader.load();
            reader.lock();
        }
    }

    public synchronized Key getKey(String alias, char[] password) throws UnrecoverableKeyException {
        Container c = containers.get(alias);
        if (c == null) {
            return null;
        }
        // A container stored without a password returns its key for any password, null included;
        // otherwise the arrays must match exactly.
        if (c.password != null && (password == null || !java.util.Arrays.equals(c.password, password))) {
            throw new UnrecoverableKeyException(alias);
        }
        return c.key;
    }

    public synchronized Certificate[] getChain(String alias) {
        Container c = containers.get(alias);
        // Returns a copy of the chain, so callers cannot change the stored array.
        return c == null || c.chain == null ? null : c.chain.clone();
    }

    public synchronized Date getDate(String alias) {
        Container c = containers.get(alias);
        return c == null ? null : c.date;
    }

    public synchronized void put(String alias, PrivateKey key, char[] password, Certificate[] chain) {
        // Replaces any entry already stored under the same alias.
        containers.put(alias, new Container(key, password, chain));
    }

    public synchronized boolean remove(String alias) {
        return containers.remove(alias) != null;
    }

    public synchronized boolean contains(String alias) {
        return containers.containsKey(alias);
    }

    public synchronized Enumeration<String> aliases() {
        // Enumerates a snapshot, so later puts or removes do not disturb an enumeration in
        // progress.
        return Collections.enumeration(new java.util.ArrayList<String>(containers.keySet()));
    }

    public synchronized int size() {
        return containers.size();
    }
}
