/*
 * Supplies workspace-wide default Spring properties as a property source with the lowest lookup
 * priority, so any other source that sets the same key overrides them. Here that means persistent
 * servlet sessions are turned off unless configured otherwise.
 */
package ru.ralvotec.workspace.boot.env;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * One step above the lowest precedence, so this processor runs just before any post-processor left
 * at the lowest precedence.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class WorkspacePropertiesDefaultsPostProcessor implements EnvironmentPostProcessor {

	private static final Map<String, Object> PROPERTIES;
	static {
		Map<String, Object> properties = new HashMap<>();
		properties.put("server.servlet.session.persistent", "false");
		PROPERTIES = Collections.unmodifiableMap(properties);
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
			
		PropertySource<?> propertySource = new MapPropertySource("workspaceDefaults", PROPERTIES);
		// addLast puts this source after all the others, so it is consulted only when no earlier
		// source defines the key.
		environment.getPropertySources().addLast(propertySource);
	}

}
