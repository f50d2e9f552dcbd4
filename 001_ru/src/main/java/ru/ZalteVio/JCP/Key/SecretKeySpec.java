/*
 * Implements a 256-bit GOST 28147-89 key with its 8-byte IV. It offers single-block encryption in
 * simple-substitution, block-chaining and counter modes, multi-block helpers including CFB, key
 * wrapping with optional UKM diversification, the 16-round MAC step, and key meshing. Each block
 * operation builds a fresh BouncyCastle engine from the current key bytes and the S-box of the
 * per-call params, or the stored params when those are null. Callers own the feedback arrays; the
 * methods update them in place, so consecutive calls continue one stream. clear nulls the key,
 * after which every operation that needs it throws InvalidKeyException or KeyManagementException.
 */
package ru.ZalteVio.JCP.Key;

import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;

import ru.ZalteVio.JCP.params.CryptParamsInterface;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.params.ParamsInterface;
import ru.ZalteVio.JCP.tools.Array;

/**
 * Секретный ключ ГОСТ 28147-89 (256 бит) с вектором инициализации.
 * Циклы простой замены выполняет GOST28147Engine BouncyCastle, имитовставку - GOST28147Mac.
 */
public class SecretKeySpec implements SecretKeyInterface {

    /** Константы счётчика режима гаммирования (ГОСТ 28147-89, 5.1). */
    private static final int C1 = 0x01010104;
    private static final int C2 = 0x01010101;

    /** Константа преобразования ключа (RFC 4357, 2.3.2). */
    private static final byte[] MESH_CONST = {
        (byte)0x69, (byte)0x00, (byte)0x72, (byte)0x22, (byte)0x64, (byte)0xC9, (byte)0x04, (byte)0x23,
        (byte)0x8D, (byte)0x3A, (byte)0xDB, (byte)0x96, (byte)0x46, (byte)0xE9, (byte)0x2A, (byte)0xC4,
        (byte)0x18, (byte)0xFE, (byte)0xAC, (byte)0x94, (byte)0x00, (byte)0xED, (byte)0x07, (byte)0x12,
        (byte)0xC0, (byte)0x86, (byte)0xDC, (byte)0xC2, (byte)0xEF, (byte)0x4C, (byte)0xA9, (byte)0x2B
    };

    /**
     * Raw key bytes; null after clear, which each key-using method checks for.
     */
    private byte[] key;
    /**
     * Raw IV bytes, returned as two ints by getIV and deep-copied by clone.
     */
    private byte[] iv;
    private CryptParamsInterface params;

    public SecretKeySpec(byte[] key, byte[] iv, CryptParamsInterface params) {
        // Copies both arrays, so later changes on the caller's side do not affect this key.
        this.key = key.clone();
        this.iv = iv.clone();
        this.params = params == null ? CryptParamsSpec.getInstance() : params;
    }

    public ParamsInterface getParams() {
        return params;
    }

    public int[] getIV() {
        return Array.toIntArray(iv);
    }

    /**
     * Fails with InvalidKeyException on a cleared key. A non-null p overrides the stored S-box for
     * this engine only.
     */
    private GOST28147Engine engine(boolean forEncryption, byte[] k, CryptParamsInterface p)
        throws InvalidKeyException {
        if (k == null) {
            throw new InvalidKeyException("key cleared");
        }
        GOST28147Engine e = new GOST28147Engine();
        e.init(forEncryption, new ParametersWithSBox(new KeyParameter(k),
            (p == null ? params : p).getSBox()));
        return e;
    }

    /**
     * Round-trips the two-word block through 8 bytes so the byte-oriented engine can transform it
     * in place.
     */
    private static void process(GOST28147Engine e, int[] block) {
        byte[] b = Array.toByteArray(new int[]{block[0], block[1]});
        e.processBlock(b, 0, b, 0);
        int[] r = Array.toIntArray(b);
        block[0] = r[0];
        block[1] = r[1];
    }

    /** Шаг счётчика гаммирования: N3 + C2 mod 2^32, N4 + C1 mod (2^32 - 1). */
    private static void step(int[] cnt) {
        // N3 wraps mod 2^32 through plain int overflow.
        cnt[0] += C2;
        long n4 = (cnt[1] & 0xffffffffL) + (C1 & 0xffffffffL);
        // Reduces mod 2^32-1: a sum above 0xFFFFFFFF drops by 0xFFFFFFFF. For example, 0xFFFFFFFF
        // + 0x01010104 = 0x101010103 becomes 0x01010104.
        if (n4 > 0xffffffffL) {
            n4 -= 0xffffffffL;
        }
        cnt[1] = (int)n4;
    }

    public void encrypt(int mode, int[] block, int[] feedback, CryptParamsInterface p)
        throws InvalidKeyException {
        GOST28147Engine e = engine(true, key, p);
        // The counter flag is tested before the chaining flag, so a mode holding both acts as
        // counter; any mode with neither flag is simple substitution.
        if ((mode & 0x40) != 0) {
            // The counter is advanced before encryption, so the first gamma comes from the stepped
            // value, not the value passed in.
            step(feedback);
            int[] gamma = {feedback[0], feedback[1]};
            process(e, gamma);
            block[0] ^= gamma[0];
            block[1] ^= gamma[1];
        } else if ((mode & 0x20) != 0) {
            block[0] ^= feedback[0];
            block[1] ^= feedback[1];
            process(e, block);
            // The ciphertext becomes the next chaining register.
            feedback[0] = block[0];
            feedback[1] = block[1];
        } else {
            process(e, block);
        }
    }

    public void decrypt(int mode, int[] block, int[] feedback, CryptParamsInterface p)
        throws InvalidKeyException {
        // Counter mode is its own inverse, so decryption reruns encryption, which needs the engine
        // in the encrypt direction.
        if ((mode & 0x40) != 0) {
            encrypt(mode, block, feedback, p);
            return;
        }
        GOST28147Engine e = engine(false, key, p);
        if ((mode & 0x20) != 0) {
            // Saves the ciphertext because process overwrites block, and the next block must chain
            // to this ciphertext.
            int[] in = {block[0], block[1]};
            process(e, block);
            block[0] ^= feedback[0];
            block[1] ^= feedback[1];
            feedback[0] = in[0];
            feedback[1] = in[1];
        } else {
            process(e, block);
        }
    }

    /**
     * Handles only count whole 8-byte blocks. Each input block is copied out before its result is
     * written, so in and out may be the same array at the same offset.
     */
    private void blocks(int mode, boolean enc, byte[] out, int outOfs, byte[] in, int inOfs,
                        int count, int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        for (int i = 0; i < count; i++) {
            int[] block = Array.toIntArray(Arrays.copyOfRange(in, inOfs + 8 * i, inOfs + 8 * i + 8));
            if (enc) {
                encrypt(mode, block, feedback, p);
            } else {
                decrypt(mode, block, feedback, p);
            }
            Array.toByteArray(out, outOfs + 8 * i, block, 0);
        }
    }

    public void cryptCNT(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                         int[] iv, CryptParamsInterface p) throws InvalidKeyException {
        // iv serves as the counter register and is left stepped past the last block.
        blocks(0x40, true, out, outOfs, in, inOfs, count, iv, p);
    }

    public void encryptECB(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                           int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        // The feedback array is passed through, but simple substitution never reads or changes it.
        blocks(0x10, true, out, outOfs, in, inOfs, count, feedback, p);
    }

    public void decryptECB(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                           int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        blocks(0x10, false, out, outOfs, in, inOfs, count, feedback, p);
    }

    public void encryptCBC(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                           int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        blocks(0x20, true, out, outOfs, in, inOfs, count, feedback, p);
    }

    public void decryptCBC(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                           int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        blocks(0x20, false, out, outOfs, in, inOfs, count, feedback, p);
    }

    /** Гаммирование с обратной связью: гамма - зашифрованный регистр, в регистр идёт шифртекст. */
    public void encryptCFB(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                           int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        cfb(true, out, outOfs, in, inOfs, count, feedback, p);
    }

    public void decryptCFB(byte[] out, int outOfs, byte[] in, int inOfs, int count,
                           int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        cfb(false, out, outOfs, in, inOfs, count, feedback, p);
    }

    private void cfb(boolean enc, byte[] out, int outOfs, byte[] in, int inOfs, int count,
                     int[] feedback, CryptParamsInterface p) throws InvalidKeyException {
        // The engine always runs forward, because in both directions the gamma is the encrypted
        // register.
        GOST28147Engine e = engine(true, key, p);
        for (int i = 0; i < count; i++) {
            int[] text = Array.toIntArray(Arrays.copyOfRange(in, inOfs + 8 * i, inOfs + 8 * i + 8));
            process(e, feedback);
            int[] res = {text[0] ^ feedback[0], text[1] ^ feedback[1]};
            // The register takes the ciphertext, which is the output when encrypting and the input
            // when decrypting.
            int[] next = enc ? res : text;
            feedback[0] = next[0];
            feedback[1] = next[1];
            Array.toByteArray(out, outOfs + 8 * i, res, 0);
        }
    }

    /** Диверсификация ключа по синхропосылке (RFC 4357, 6.5). */
    private static byte[] diversify(byte[] kek, byte[] ukm, CryptParamsInterface p) {
        // Starts from a copy so the caller's KEK stays unchanged; ukm needs at least 8 bytes, one
        // per round.
        byte[] k = kek.clone();
        for (int i = 0; i < 8; i++) {
            int s1 = 0;
            int s2 = 0;
            int[] kw = Array.toIntArray(k);
            for (int j = 0; j < 8; j++) {
                // Bit j of UKM byte i sends key word j to s1 when set and to s2 otherwise. For
                // example, ukm[i] = 0x05 gives s1 = kw[0] + kw[2] and s2 = the sum of the other
                // six words, each mod 2^32.
                if ((ukm[i] & (1 << j)) != 0) {
                    s1 += kw[j];
                } else {
                    s2 += kw[j];
                }
            }
            int[] s = {s1, s2};
            GOST28147Engine e = new GOST28147Engine();
            e.init(true, new ParametersWithSBox(new KeyParameter(k), p.getSBox()));
            byte[] next = new byte[32];
            // Encrypts the 32 key bytes in CFB fashion under the current key, with (s1, s2) as IV;
            // the result becomes the next round's key.
            for (int b = 0; b < 4; b++) {
                process(e, s);
                int[] text = Array.toIntArray(Arrays.copyOfRange(k, 8 * b, 8 * b + 8));
                int[] res = {text[0] ^ s[0], text[1] ^ s[1]};
                s = res.clone();
                Array.toByteArray(next, 8 * b, res, 0);
            }
            k = next;
        }
        return k;
    }

    /** Имитовставка ключевых данных на ключе k с начальным состоянием ukm. */
    private static byte[] mac(byte[] k, byte[] ukm, byte[] data, CryptParamsInterface p)
        throws InvalidKeyException {
        // The temporary key holds its own copy of k and is wiped after use; the MAC state starts
        // from ukm.
        SecretKeySpec macKey = new SecretKeySpec(k, ukm, p);
        int[] state = Array.toIntArray(ukm);
        // copyOfRange zero-pads a final partial block. wrap and unwrap always pass 32 bytes, which
        // is four whole blocks.
        for (int i = 0; i < data.length; i += 8) {
            macKey.imit(state, Array.toIntArray(Arrays.copyOfRange(data, i, i + 8)), p);
        }
        macKey.clear();
        // The MAC is the first 4 bytes of the final state.
        return Arrays.copyOf(Array.toByteArray(state), 4);
    }

    /** Результат: зашифрованный ключ (32 байта) и имитовставка (4 байта). */
    public byte[] wrap(SecretKeyInterface kek, int[] iv, CryptParamsInterface p, boolean proExport)
        throws InvalidKeyException {
        byte[] ukm = Array.toByteArray(iv);
        // kek must be a SecretKeySpec, because its raw bytes are read directly.
        byte[] k = ((SecretKeySpec)kek).key;
        if (k == null || key == null) {
            throw new InvalidKeyException("key cleared");
        }
        CryptParamsInterface cp = p == null ? params : p;
        // With proExport the KEK is first diversified by the UKM taken from iv, so unwrap must be
        // called with the same flag and iv.
        if (proExport) {
            k = diversify(k, ukm, cp);
        }
        byte[] out = new byte[36];
        GOST28147Engine e = engine(true, k, cp);
        // Four blocks of this key, encrypted in simple substitution, fill out[0..31]; the MAC of
        // the plaintext key goes into out[32..35].
        for (int i = 0; i < 32; i += 8) {
            e.processBlock(key, i, out, i);
        }
        System.arraycopy(mac(k, ukm, key, cp), 0, out, 32, 4);
        return out;
    }

    public SecretKeyInterface unwrap(byte[] wrapped, int[] iv, CryptParamsInterface p, boolean proExport)
        throws KeyManagementException {
        // Accepts only the 36-byte form produced by wrap, and only while this key has not been
        // cleared.
        if (wrapped == null || wrapped.length != 36 || key == null) {
            throw new KeyManagementException("wrapped key length");
        }
        byte[] ukm = Array.toByteArray(iv);
        CryptParamsInterface cp = p == null ? params : p;
        byte[] k = proExport ? diversify(key, ukm, cp) : key;
        byte[] cek = new byte[32];
        try {
            GOST28147Engine e = engine(false, k, cp);
            for (int i = 0; i < 32; i += 8) {
                e.processBlock(wrapped, i, cek, i);
            }
            // The MAC is recomputed over the decrypted key, so a wrong KEK, UKM or flag, or
            // altered data, causes a mismatch and an exception.
            if (!Arrays.equals(mac(k, ukm, cek, cp), Arrays.copyOfRange(wrapped, 32, 36))) {
                throw new KeyManagementException("wrapped key MAC");
            }
        } catch (InvalidKeyException ex) {
            throw (KeyManagementException)new KeyManagementException(ex.getMessage()).initCause(ex);
        }
        // The unwrapped key takes the UKM as its IV and uses the effective params.
        return new SecretKeySpec(cek, ukm, cp);
    }

    /**
     * Шаг выработки имитовставки: state = 16 циклов зашифрования (state ^ block).
     */
    public void imit(int[] state, int[] block, CryptParamsInterface p) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("key cleared");
        }
        // The S-box array holds 8 rows of 16 entries: nibble i of the sum is looked up at 16*i +
        // value. For example, nibble 2 equal to 0xA reads sbox[42].
        byte[] sbox = (p == null ? params : p).getSBox();
        int[] k = Array.toIntArray(key);
        int n1 = state[0] ^ block[0];
        int n2 = state[1] ^ block[1];
        // The sixteen rounds use key words 0..7 twice in forward order via r & 7, and the halves
        // are stored as they stand after the last round.
        for (int r = 0; r < 16; r++) {
            int cm = n1 + k[r & 7];
            int om = 0;
            for (int i = 0; i < 8; i++) {
                om |= (sbox[16 * i + ((cm >>> (4 * i)) & 0xF)] & 0xF) << (4 * i);
            }
            int tmp = n1;
            // Round function: the S-box output is rotated left by 11 bits and XORed into the other
            // half, then the halves swap.
            n1 = n2 ^ ((om << 11) | (om >>> 21));
            n2 = tmp;
        }
        state[0] = n1;
        state[1] = n2;
    }

    /** K' = D_K(C): ключ расшифровывает константу в режиме простой замены. */
    public void changeKey() throws InvalidKeyException {
        // Always uses the stored params rather than per-call ones; a cleared key throws here.
        GOST28147Engine e = engine(false, key, params);
        byte[] next = new byte[32];
        for (int i = 0; i < 32; i += 8) {
            e.processBlock(MESH_CONST, i, next, i);
        }
        // The new key array replaces the reference, and the IV stays as it was.
        key = next;
    }

    public void clear() {
        // Zeroes the bytes before dropping them; calling clear again does nothing.
        if (key != null) {
            Arrays.fill(key, (byte)0);
            key = null;
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // Deep-copies key and IV, so clearing or meshing one copy leaves the other intact; params
        // are shared.
        SecretKeySpec copy = (SecretKeySpec)super.clone();
        copy.key = key == null ? null : key.clone();
        copy.iv = iv.clone();
        return copy;
    }
}
