/*
 * Exposes the common library's properties loader under the workspace package, and load() returns
 * whatever Environment that delegate builds.
 */
package ru.ralvotec.workspace.boot.env;

import org.springframework.core.env.Environment;

public class SpringBootPropertiesLoader {
	
	private final ru.ralvotec.common.spring.boot.env.SpringBootPropertiesLoader delegate = new ru.ralvotec.common.spring.boot.env.SpringBootPropertiesLoader();

	public Environment load() {
		return delegate.load();
	}

}
