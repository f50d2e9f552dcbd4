package ru.ralvotec.abi.gateway.dbview;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.dbview.model.Script;

/**
 * Gateway for database view scripts, table metadata and the list of connection names.
 */
public interface DBViewGateway {
    Script getScript(String name);

    Script saveScript(Script script);

    SimpleTableMetadata getTableMetadata(String tableName);

    List<String> getConnections();
}
