/*
 * Computes a MAC through GostMac using the same 1024-byte key-change rule as Gost1KCipher, based
 * on the inherited count field. Cloning goes through a private constructor that copies the state
 * with copy.
 */
package ru.ZalteVio.Crypto.Cipher;

public class Gost1KMac extends GostMac {

    public Gost1KMac() {
    }

    /**
     * The private constructor lets clone return a Gost1KMac whose state is copied from mac.
     */
    private Gost1KMac(Gost1KMac mac) throws CloneNotSupportedException  {
        copy(mac, this);
    }

    public void engineUpdate(
        byte[] in,
        int inOfs,
        int inLen
    ) {
        try {
            int inLenBlck = inLen;
            // Ключ меняется после каждых 1024 обработанных байт
            long mod = count & 0x3ffL;
            if (mod != 0L) {
                // subLen is the smaller of inLen and the bytes left before the next boundary. For
                // example, with mod 1000 and inLen 10, subLen is 10, so no key change happens.
                long subLen = 1024L - mod > (long)inLen ?
                   (long)inLen : 1024L - mod;
                super.engineUpdate(in, inOfs, (int)subLen);
                inOfs = (int)((long)inOfs + subLen);
                inLenBlck = (int)((long)inLen - subLen);
                if (count % 1024L == 0L)
                    changeKey();
            }
            for (; (long)inLenBlck >= 1024L; changeKey()) {
                super.engineUpdate(in, inOfs, 1024);
                inOfs = (int)((long)inOfs + 1024L);
                inLenBlck = (int)((long)inLenBlck - 1024L);
            }

            // A tail shorter than 1024 bytes changes the key only if it ends exactly on a
            // boundary.
            if (inLenBlck != 0) {
                super.engineUpdate(in, inOfs, inLenBlck);
                if (count % 1024L == 0L)
                    changeKey();
            }
        } catch(Error e) {
            // On any runtime failure the key is cleared and the MAC is reset, so a later update
            // cannot continue from a partial state.
            clearKey();
            engineReset();
            throw e;
        } catch(RuntimeException e) {
            clearKey();
            engineReset();
            throw e;
        }
    }

    public Object clone()throws CloneNotSupportedException {
        return new Gost1KMac(this);
    }
}
