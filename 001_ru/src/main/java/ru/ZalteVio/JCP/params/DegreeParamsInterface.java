package ru.ZalteVio.JCP.params;

import ru.ZalteVio.JCP.math.BigIntr;

/**
 * Параметры p, q, g алгоритма ГОСТ Р 34.10-94.
 */
public interface DegreeParamsInterface extends ParamsInterface {

    BigIntr getP();

    BigIntr getQ();

    BigIntr getG();
}
