/*
 * Declares operations for loading and saving scripts by id, reading the table metadata of a
 * script, and listing connections as strings.
 */
package ru.ralvotec.abi.gateway.dbview;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.dbview.model.Script;

public interface DBViewGateway {
    Script getScript(String scriptId);

    Script saveScript(Script script);

    SimpleTableMetadata getTableMetadata(String scriptId);

    List<String> getConnections();
}
