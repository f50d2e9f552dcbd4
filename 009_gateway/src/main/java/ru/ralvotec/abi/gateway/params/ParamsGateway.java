/*
 * Declares access to parameter data: grid metadata for parameter values, and parameter data types
 * matching a filter.
 */
package ru.ralvotec.abi.gateway.params;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface ParamsGateway {

  SimpleTableMetadata getParamValuesGridMetadata();

  RecordValue[] getParamDataTypes(String filter);
}
