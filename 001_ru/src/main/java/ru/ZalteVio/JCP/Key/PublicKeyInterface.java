package ru.ZalteVio.JCP.Key;

import org.bouncycastle.math.ec.ECPoint;

/**
 * Спецификация открытого ключа ГОСТ Р 34.10-2001 (точка кривой).
 */
public interface PublicKeyInterface extends KeyInterface {

    /** Лежит ли точка на кривой параметров и не является ли бесконечно удалённой. */
    boolean checkPublic();

    ECPoint getPoint();
}
