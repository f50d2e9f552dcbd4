package ru.ralvotec.abi.gateway.common;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

/**
 * Supplies the table metadata for the data set at the given path.
 */
public interface DataSetGateway {
	public SimpleTableMetadata getDataSetMetadata(String path);
}
