/*
 * Computes a 4-byte MAC over a byte stream using a secret key and a parameter set. Input bytes
 * collect in a block buffer. Each full block of GostCipher.STEP_LENGTH bytes goes with the running
 * state to SecretKeySpec.imit, and the result is later read from that state. engineInit must run
 * before any update. It picks the key, the parameters and the starting IV, and keeps a clone of
 * the key so that every reset restores it. engineDoFinal pads the last block, returns the first
 * MAC_LENGTH bytes of the state and resets for the next message.
 */
package ru.ZalteVio.Crypto.Cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

import ru.ZalteVio.Crypto.Key.GostSecretKey;
import ru.ZalteVio.Crypto.Starter;
import ru.ZalteVio.JCP.Key.SecretKeyInterface;
import ru.ZalteVio.JCP.Key.SecretKeySpec;
import ru.ZalteVio.JCP.params.CryptParamsInterface;
import ru.ZalteVio.JCP.params.GostCipherSpecImpl;
import ru.ZalteVio.JCP.tools.Array;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Имитовставка ГОСТ 28147-89 (4 байта).
 */
public class GostMac extends MacSpi implements Cloneable {

    /**
     * Number of leading state bytes that engineDoFinal returns as the MAC.
     */
    public static final int MAC_LENGTH = 4;

    /** Ключ выработки имитовставки. */
    private SecretKeyInterface key = null;

    /** Ключ на момент инициализации, для сброса. */
    private SecretKeyInterface keyBackup = null;

    /**
     * Parameter set passed to every imit call; taken from the key unless the init spec supplies
     * one.
     */
    private CryptParamsInterface params = null;

    /** Начальное состояние (вектор инициализации) или нули. */
    private int[] iv = new int[2];

    /**
     * Running two-int state; engineReset restarts it from iv, and the MAC is cut from it.
     */
    private int[] state = new int[2];

    /**
     * Bytes of the current partial block; it is zeroed after each step, so unused tail bytes act
     * as zero padding.
     */
    private byte[] block = new byte[GostCipher.STEP_LENGTH];

    /**
     * Bytes held in block, from 0 to STEP_LENGTH - 1 between calls.
     */
    private int bufferedLength = 0;

    /** Количество обработанных байт. */
    protected long count = 0;

    public GostMac() {
        // Проверить право доступа приложения к методам класса.
        Starter.check(GostMac.class);
    }

    /**
     * Clones both keys and all arrays so the copy and the source never change each other's state;
     * params is shared.
     */
    protected static void copy(GostMac from, GostMac to) throws CloneNotSupportedException {
        to.key = from.key == null ? null : (SecretKeyInterface)from.key.clone();
        to.keyBackup = from.keyBackup == null ? null : (SecretKeyInterface)from.keyBackup.clone();
        to.params = from.params;
        to.iv = from.iv.clone();
        to.state = from.state.clone();
        to.block = from.block.clone();
        to.bufferedLength = from.bufferedLength;
        to.count = from.count;
    }

    protected int engineGetMacLength() {
        return MAC_LENGTH;
    }

    /**
     * A null spec keeps the key's parameters and an all-zero IV. A GostCipherSpecImpl may set
     * either part or both. Any other spec type is rejected.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        JCPLogger.enter();
        this.key = GostSecretKey.cloneSpec(key);
        try {
            // The backup is taken before any data is processed, so engineReset can undo key
            // changes made later through changeKey.
            keyBackup = (SecretKeyInterface)this.key.clone();
        } catch (CloneNotSupportedException ex) {
            throw (InvalidKeyException)new InvalidKeyException(ex.toString()).initCause(ex);
        }
        params = (CryptParamsInterface)this.key.getParams();
        iv = new int[2];
        if (spec instanceof CryptParamsInterface) {
            params = (CryptParamsInterface)spec;
        } else if (spec instanceof IvParameterSpec) {
            iv = Array.toIntArray(((IvParameterSpec)spec).getIV());
        } else if (spec instanceof GostCipherSpecImpl) {
            if (((GostCipherSpecImpl)spec).getCryptParameters() != null) {
                params = (CryptParamsInterface)((GostCipherSpecImpl)spec).getCryptParameters();
            }
            if (((GostCipherSpecImpl)spec).getIvParameters() != null) {
                iv = Array.toIntArray(((GostCipherSpecImpl)spec).getIvParameters().getIV());
            }
        } else if (spec != null) {
            throw new InvalidAlgorithmParameterException(GostCipher.resource.getString("InvPar"));
        }
        // Whatever its source, the IV must convert to exactly two ints, or init fails.
        if (iv.length != 2) {
            throw new InvalidAlgorithmParameterException(GostCipher.resource.getString("InvPar"));
        }
        // Must run after iv is chosen, because it copies iv into state and restores the key from
        // the fresh backup.
        engineReset();
        JCPLogger.exit();
    }

    /**
     * Processes the buffered block as ints. The checked InvalidKeyException is rethrown unchecked,
     * since the engine update methods cannot declare it. The buffer is then emptied for the next
     * block.
     */
    private void step() {
        try {
            ((SecretKeySpec)key).imit(state, Array.toIntArray(block), params);
        } catch (InvalidKeyException ex) {
            RuntimeException rte = new IllegalArgumentException(GostCipher.resource.getString("CryptErr"));
            rte.initCause(ex);
            throw rte;
        }
        java.util.Arrays.fill(block, (byte)0);
        bufferedLength = 0;
    }

    protected void engineUpdate(byte input) {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    /**
     * Runs step as soon as block fills, so only complete blocks are processed here. For example,
     * STEP_LENGTH + 2 input bytes give one step with 2 bytes left buffered. Throws
     * IllegalStateException before init or after clearKey.
     */
    public void engineUpdate(byte[] in, int inOfs, int inLen) {
        if (key == null) {
            throw new IllegalStateException(GostCipher.resource.getString("NotInitCrypt"));
        }
        for (int i = 0; i < inLen; i++) {
            block[bufferedLength++] = in[inOfs + i];
            if (bufferedLength == GostCipher.STEP_LENGTH) {
                step();
            }
        }
        count += inLen;
    }

    /**
     * A message whose length is an exact multiple of STEP_LENGTH gets no extra padding block. An
     * empty message is processed as one all-zero block.
     */
    protected byte[] engineDoFinal() {
        // Неполный (или единственный пустой) блок дополняется нулями.
        if (bufferedLength != 0 || count == 0) {
            step();
        }
        byte[] mac = new byte[MAC_LENGTH];
        System.arraycopy(Array.toByteArray(state), 0, mac, 0, MAC_LENGTH);
        // Resetting here lets the same instance start a new message without another init.
        engineReset();
        return mac;
    }

    protected void engineReset() {
        // Without a backup (never initialized), the key field is left as it is.
        if (keyBackup != null) {
            try {
                key = (SecretKeyInterface)keyBackup.clone();
            } catch (CloneNotSupportedException ex) {
                throw (RuntimeException)new RuntimeException(ex.toString()).initCause(ex);
            }
        }
        state = iv.clone();
        java.util.Arrays.fill(block, (byte)0);
        bufferedLength = 0;
        count = 0;
    }

    /** Преобразование ключа; состояние имитовставки сохраняется. */
    protected void changeKey() {
        try {
            // The failure is logged before being rethrown unchecked.
            key.changeKey();
        } catch (InvalidKeyException ex) {
            RuntimeException rte = new IllegalArgumentException(GostCipher.resource.getString("ChangeKeyErr"));
            rte.initCause(ex);
            JCPLogger.error(rte.getMessage(), rte);
            throw rte;
        }
    }

    /**
     * engineUpdate fails after this. keyBackup is untouched, though, so a later engineReset or
     * engineDoFinal brings the key back.
     */
    protected void clearKey() {
        if (key != null) {
            key.clear();
            key = null;
        }
    }

    /**
     * super.clone is shallow; copy then replaces the shared key and array references.
     */
    public Object clone() throws CloneNotSupportedException {
        GostMac mac = (GostMac)super.clone();
        copy(this, mac);
        return mac;
    }
}
