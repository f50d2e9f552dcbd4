package ru.ZalteVio.JCP.Key;

import java.security.spec.KeySpec;

import ru.ZalteVio.JCP.params.ParamsInterface;

/**
 * Спецификация ключа JCP: значение ключа и его параметры.
 */
public interface KeyInterface extends KeySpec, Cloneable {

    ParamsInterface getParams();

    Object clone() throws CloneNotSupportedException;
}
