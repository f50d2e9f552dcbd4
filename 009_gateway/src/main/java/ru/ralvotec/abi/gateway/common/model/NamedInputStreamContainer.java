package ru.ralvotec.abi.gateway.common.model;

import java.io.InputStream;

/**
 * A named stream of file content to send to the server.
 */
public class NamedInputStreamContainer {
	private InputStream inputStream;
	private String name;

	public NamedInputStreamContainer(String name, InputStream inputStream) {
		this.name = name;
		this.inputStream = inputStream;
	}


	public InputStream getInputStream() {
		return inputStream;
	}

	public String getName() {
		return name;
	}
}
