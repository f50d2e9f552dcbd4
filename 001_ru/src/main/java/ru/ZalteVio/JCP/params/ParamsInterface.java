package ru.ZalteVio.JCP.params;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

/**
 * Набор параметров алгоритма, известный по OID, с выбором набора по умолчанию.
 */
public interface ParamsInterface extends AlgorithmParameterSpec {

    OID getOID();

    void setDefault(OID oid);

    OID getDefault();

    boolean setDefaultAvailable();

    String getNamebyOID(OID oid);

    OID getOIDbyName(String name);

    Enumeration getOIDs();
}
