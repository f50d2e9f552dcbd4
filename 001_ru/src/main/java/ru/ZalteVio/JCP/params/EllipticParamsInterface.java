package ru.ZalteVio.JCP.params;

import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Параметры эллиптической кривой ГОСТ Р 34.10-2001.
 */
public interface EllipticParamsInterface extends ParamsInterface {

    /** Кривая, точка G и её порядок q в виде параметров BouncyCastle. */
    ECDomainParameters getDomainParameters();
}
