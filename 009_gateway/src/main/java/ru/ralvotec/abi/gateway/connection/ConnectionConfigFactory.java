package ru.ralvotec.abi.gateway.connection;

import java.io.IOException;

import ru.ralvotec.abi.gateway.connection.drx.DrxConnectionConfig;

/**
 * Creates connection configurations from their resources.
 */
public final class ConnectionConfigFactory {

	private ConnectionConfigFactory() {
	}

	/**
	 * Reads a .drx connection file; a resource that can not be read raises
	 * {@link ConnectionConfigParseException}.
	 */
	public static ConnectionConfig drxConnectionConfig(ConnectionConfigResource resource) {
		try {
			return new DrxConnectionConfig(resource);
		} catch (IOException e) {
			throw new ConnectionConfigParseException("Ошибка чтения файла подключений", e);
		}
	}
}
