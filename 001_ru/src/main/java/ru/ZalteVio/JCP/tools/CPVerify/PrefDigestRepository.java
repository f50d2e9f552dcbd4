/*
 * Keeps the hash list as UTF-8 bytes under one fixed key of the JCP system preferences, so every
 * instance reads and writes the same value.
 */
package ru.ZalteVio.JCP.tools.CPVerify;

import java.nio.charset.StandardCharsets;

import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Хранилище хэшей в системных настройках JCP.
 */
public class PrefDigestRepository extends DigestRepository {

    private static final String PREF_KEY = "PrefDigestRepository_class_digests";

    private final JCPPref pref = new JCPPref(PrefDigestRepository.class);

    public boolean exists() {
        // Exists only once a value has been written under the key.
        return pref.getByteArraySilent(PREF_KEY, null) != null;
    }

    public boolean isReadable() {
        return true;
    }

    public boolean isWritable() {
        return pref.isWriteAvailable();
    }

    public String getPath() {
        return "";
    }

    protected String readText() throws CPVerifyException {
        byte[] text = pref.getByteArraySilent(PREF_KEY, null);
        if (text == null) {
            // read therefore fails for a repository that was never saved, even though isReadable
            // reports true.
            throw new CPVerifyException("The repository in the settings does not exist");
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    protected void writeText(String text) throws CPVerifyException {
        try {
            pref.putByteArray(PREF_KEY, text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new CPVerifyException(e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // All instances are equal because they share the one key; hashCode is taken from that key
        // to match.
        return obj instanceof PrefDigestRepository;
    }

    @Override
    public int hashCode() {
        return PREF_KEY.hashCode();
    }
}
