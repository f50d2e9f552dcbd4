/*
 * Source of connection settings content, read as an input stream.
 */
package ru.ralvotec.abi.gateway.connection;

import java.io.InputStream;

public interface ConnectionConfigResource {
    public InputStream getInputStream();
}
