/*
 * Checks the symmetric key class against itself and against BouncyCastle's GOST 28147 MAC. It
 * covers CBC, counter and CFB round trips, the imitation value, key meshing on a clone, key wrap
 * and unwrap with tamper detection, and Diffie-Hellman agreement from two private keys. Every test
 * builds keys from the same deterministic byte generator and one shared parameter set, so runs are
 * reproducible.
 */
package ru.ZalteVio.JCP.Key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.util.Arrays;

import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.tools.Array;

class SecretKeySpecTest {

    /**
     * One parameter set serves every key and every call; the MAC comparison needs the same S-box
     * on both sides.
     */
    private static final CryptParamsSpec PARAMS = CryptParamsSpec.getInstance(CryptParamsSpec.OID_CRYPT_A);

    /**
     * Deterministic filler: byte i is seed + 7*i truncated to 8 bits, so bytes(3, 1) gives 1, 8,
     * 15.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte)(seed + 7 * i);
        }
        return b;
    }

    /**
     * A 32-byte key with an 8-byte IV. Seed+1 makes each IV byte differ from the key byte at the
     * same position, since 1+7i never equals 7i.
     */
    private static SecretKeySpec key(int seed) {
        return new SecretKeySpec(bytes(32, seed), bytes(8, seed + 1), PARAMS);
    }

    /**
     * Encrypts text.length / 8 whole blocks with a fresh zeroed two-word state and drops trailing
     * bytes. The tests use the ciphertext as a key fingerprint, because equal keys give equal
     * output.
     */
    private static byte[] ecb(SecretKeySpec k, byte[] text) throws Exception {
        byte[] out = new byte[text.length];
        k.encryptECB(out, 0, text, 0, text.length / 8, new int[2], PARAMS);
        return out;
    }

    @Test
    void blockModesDecryptWhatTheyEncrypt() throws Exception {
        SecretKeySpec k = key(1);
        byte[] text = bytes(24, 3);

        byte[] cbc = new byte[24];
        // The 24 bytes make three 8-byte blocks. Decryption is given the key's IV again, so it
        // starts from the same chaining value as encryption.
        k.encryptCBC(cbc, 0, text, 0, 3, k.getIV(), PARAMS);
        byte[] back = new byte[24];
        k.decryptCBC(back, 0, cbc, 0, 3, k.getIV(), PARAMS);
        assertArrayEquals(text, back);
        // chaining: equal plaintext blocks give different ciphertext blocks
        byte[] same = new byte[16];
        byte[] sameCbc = new byte[16];
        k.encryptCBC(sameCbc, 0, same, 0, 2, k.getIV(), PARAMS);
        // Both plaintext blocks are zero, and ECB would make them equal. CBC mixes each block with
        // the previous ciphertext, so the two halves must differ.
        assertFalse(Arrays.equals(Arrays.copyOf(sameCbc, 8), Arrays.copyOfRange(sameCbc, 8, 16)));

        byte[] cnt = new byte[24];
        // Counter mode applies the same keystream in both directions, so calling cryptCNT again
        // with the same IV is the decryption.
        k.cryptCNT(cnt, 0, text, 0, 3, k.getIV(), PARAMS);
        assertFalse(Arrays.equals(text, cnt));
        k.cryptCNT(back, 0, cnt, 0, 3, k.getIV(), PARAMS);
        assertArrayEquals(text, back);

        byte[] cfb = new byte[24];
        k.encryptCFB(cfb, 0, text, 0, 3, k.getIV(), PARAMS);
        k.decryptCFB(back, 0, cfb, 0, 3, k.getIV(), PARAMS);
        assertArrayEquals(text, back);
    }

    @Test
    void imitationMatchesBouncyCastleMac() throws Exception {
        SecretKeySpec k = key(5);
        byte[] data = bytes(16, 9);
        int[] state = new int[2];
        // The MAC state is fed one 8-byte block at a time as two ints, and the state array carries
        // over between calls.
        k.imit(state, Array.toIntArray(Arrays.copyOf(data, 8)), PARAMS);
        k.imit(state, Array.toIntArray(Arrays.copyOfRange(data, 8, 16)), PARAMS);

        GOST28147Mac mac = new GOST28147Mac();
        // The reference MAC gets the same raw key bytes (seed 5) and the same S-box, so any
        // mismatch lies in the imitation code.
        mac.init(new ParametersWithSBox(new KeyParameter(bytes(32, 5)), PARAMS.getSBox()));
        mac.update(data, 0, data.length);
        byte[] expected = new byte[4];
        mac.doFinal(expected, 0);
        // The reference MAC is 4 bytes long, so only the first 4 bytes of the 8-byte state are
        // compared.
        assertArrayEquals(expected, Arrays.copyOf(Array.toByteArray(state), 4));
    }

    @Test
    void keyMeshingChangesOnlyTheMeshedCopy() throws Exception {
        SecretKeySpec k = key(2);
        // The clone is taken before meshing. The last assertion expects changeKey to alter k only
        // and to leave the copy encrypting as before.
        SecretKeySpec copy = (SecretKeySpec)k.clone();
        byte[] text = bytes(8, 4);
        byte[] before = ecb(k, text);
        k.changeKey();
        assertFalse(Arrays.equals(before, ecb(k, text)));
        assertArrayEquals(before, ecb(copy, text));
    }

    @Test
    void wrappedKeyUnwrapsAndTamperingIsRefused() throws Exception {
        SecretKeySpec kek = key(6);
        SecretKeySpec cek = key(8);
        int[] ukm = Array.toIntArray(bytes(8, 11));
        // Both values of the last flag are exercised, and each must unwrap what wrap produced with
        // the same kek and ukm.
        for (boolean pro : new boolean[]{true, false}) {
            byte[] wrapped = cek.wrap(kek, ukm, PARAMS, pro);
            SecretKeyInterface back = kek.unwrap(wrapped, ukm, PARAMS, pro);
            // The keys are compared indirectly, by encrypting one zero block with each.
            assertArrayEquals(ecb(cek, bytes(8, 0)), ecb((SecretKeySpec)back, bytes(8, 0)));
            // Flipping a single bit of the wrapped blob must make unwrap throw
            // KeyManagementException rather than return some other key.
            wrapped[3] ^= 1;
            assertThrows(KeyManagementException.class, () -> kek.unwrap(wrapped, ukm, PARAMS, pro));
        }
    }

    @Test
    void bothSidesAgreeOnTheSameKey() throws Exception {
        AlgIdSpec dh = new AlgIdSpec(AlgIdSpec.getDHDefault());
        // Two fixed private scalars on the default DH parameters. Each side combines its own
        // private key with the other side's public key.
        PrivateKeySpec a = new PrivateKeySpec(dh, new BigInteger("1234567890ABCDEF1234567890ABCDEF", 16));
        PrivateKeySpec b = new PrivateKeySpec(dh, new BigInteger("FEDCBA0987654321FEDCBA09876543", 16));
        byte[] ukm = bytes(8, 21);
        SecretKeySpec ab = (SecretKeySpec)a.doDHPhase(b.generatePublic(), ukm);
        SecretKeySpec ba = (SecretKeySpec)b.doDHPhase(a.generatePublic(), ukm);
        assertArrayEquals(ecb(ab, bytes(8, 1)), ecb(ba, bytes(8, 1)));
        // The same pair with a different UKM (seed 22 instead of 21) must give a different key, so
        // the UKM enters the derivation.
        SecretKeySpec other = (SecretKeySpec)a.doDHPhase(b.generatePublic(), bytes(8, 22));
        assertFalse(Arrays.equals(ecb(ab, bytes(8, 1)), ecb(other, bytes(8, 1))));
    }
}
