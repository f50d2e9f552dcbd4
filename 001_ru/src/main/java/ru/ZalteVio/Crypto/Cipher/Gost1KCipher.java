/*
 * Encrypts through GostCipher but splits the input wherever the running byte count from getCount
 * crosses a multiple of 1024, and calls changeKey at each crossing. As a result, the key changes
 * at the same stream positions however the caller splits the data across calls.
 */
package ru.ZalteVio.Crypto.Cipher;

import javax.crypto.ShortBufferException;

import ru.ZalteVio.JCP.tools.JCPLogger;

public class Gost1KCipher extends GostCipher {

    public int engineUpdate(
        byte[] in,
        int inOfs,
        int inLen,
        byte[] out,
        int outOfs
    ) throws ShortBufferException {
        try {
            checkInited(Consts.CRYPT_DIRECTION, ErrorStrings.NOT_INIT_CRYPT);
            int ofs = outOfs;
            // The needed output length is computed before any bytes are processed. It is also the
            // value returned, even though the last partial chunk does not advance ofs.
            int currLen = computeNeedLen(inLen);
            if (out.length < outOfs + currLen) {
                ShortBufferException e = new ShortBufferException();
                JCPLogger.enter();
                JCPLogger.thrown(e);
                throw e;
            }
            // Ключ меняется после каждых 1024 обработанных байт
            int alignLen = (int)getCount() & 1023;
            // This step finishes a partly used 1024-byte block. For example, with a count of 1000
            // and inLen 3000, subLen is 24, after which the count reaches 1024 and the key
            // changes. The loop then takes 2048 bytes and 928 bytes are left over.
            if (alignLen != 0) {
                int subLen = 1024 - alignLen > inLen ?
                    inLen : 1024 - alignLen;
                int len = super.engineUpdate(in, inOfs, subLen, out, ofs);
                inOfs += subLen;
                inLen -= subLen;
                ofs += len;
                if (getCount() % 1024L == 0L)
                    changeKey();
            }
            // changeKey runs after every full 1024-byte chunk, since each chunk starts on a
            // boundary.
            for (; inLen >= 1024; changeKey()) {
                int len = super.engineUpdate(in, inOfs, 1024, out, ofs);
                inOfs += 1024;
                inLen -= 1024;
                ofs += len;
            }

            if (inLen != 0) {
                super.engineUpdate(in, inOfs, inLen, out, ofs);
                if (getCount() % 1024L == 0L)
                    changeKey();
            }
            return currLen;
        } catch(Error e) {
            resetInit();
            throw e;
        } catch(RuntimeException e) {
            resetInit();
            throw e;
        }
    }
}
