package ru.ralvotec.common.spring.boot.env;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpringBootPropertiesLoaderTest {

	@Test
	void readsTheProgramDefaultsBelowSystemProperties() {
		// the CLI's environment (--update-list and the like) sees the defaults the program starts with
		assertEquals("file:updates/", new SpringBootPropertiesLoader().load().getProperty("workspace.updates.maven-base-url"));

		System.setProperty("workspace.updates.maven-base-url", "file:other/");
		try {
			assertEquals("file:other/", new SpringBootPropertiesLoader().load().getProperty("workspace.updates.maven-base-url"));
		} finally {
			System.clearProperty("workspace.updates.maven-base-url");
		}
	}
}
