package ru.ZalteVio.JCP.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Отметка параметров генерации: ключи создаются неэкспортируемыми.
 */
public interface ExportableParameterInterface extends AlgorithmParameterSpec {
}
