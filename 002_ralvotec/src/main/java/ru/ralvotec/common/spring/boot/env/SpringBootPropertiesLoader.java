/*
 * Builds a Spring Environment from property files found at fixed classpath and working-directory
 * locations. The constructor collects the PropertySourceLoader implementations registered through
 * spring.factories. load() walks each location: a directory location becomes application.<ext> for
 * every extension of every loader, and a file location goes to the loader whose extension it ends
 * with. Every resource that exists is collected as a property source. The returned
 * StandardEnvironment puts system properties and environment variables first and the collected
 * sources after them, in collection order. Sources build up in an instance list, so a second
 * load() call on one instance adds the same sources again.
 */
package ru.ralvotec.common.spring.boot.env;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.StringUtils;

/**
 * Loads spring properties from default locations like Spring-Boot.
 *
 */
public class SpringBootPropertiesLoader {
	/**
	 * Sources are appended in this order, and StandardEnvironment resolves a key from the first
	 * source that holds it, so overrides win over defaults, file:./config/ wins over file:./, and
	 * both win over classpath locations. The program's defaults (workspace-app-defaults.yml, which
	 * WorkspaceSpringBootApp gives Spring Boot as its default properties) come last.
	 */
	private final String[] locations = {"classpath:/overrides.yml", "classpath:/overrides.properties", "classpath:/defaults.yml", "classpath:/defaults.properties", "file:./config/", "file:./", "classpath:/config/", "classpath:/", "classpath:/workspace-app-defaults.yml"};
	private final String name = "application";

	private final DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
	private final List<PropertySourceLoader> propertySourceLoaders;

	private final List<PropertySource<?>> propertySources = new ArrayList<>();

	public SpringBootPropertiesLoader() {
		// Loaders come from spring.factories on this class's class loader; their order sets which
		// format's file comes first within one directory location.
		this.propertySourceLoaders = SpringFactoriesLoader.loadFactories(PropertySourceLoader.class, getClass().getClassLoader());
	}

	public Environment load() {
		for (String location : locations) {
			// A trailing slash marks a directory: for "file:./config/" and a loader with
			// extensions properties and xml, this tries file:./config/application.properties, then
			// file:./config/application.xml.
			if (location.endsWith("/") && StringUtils.hasText(name)) {
				for (PropertySourceLoader propertySourceLoader : propertySourceLoaders) {
					for (String ext : propertySourceLoader.getFileExtensions()) {
						load(propertySourceLoader, location + name + "." + ext);
					}
				}
			} else {
				for (PropertySourceLoader propertySourceLoader : propertySourceLoaders) {
					for (String ext : propertySourceLoader.getFileExtensions()) {
						// A file location is loaded by the loader owning its extension; break
						// leaves only the extension loop, so a second loader claiming the same
						// extension would load the file again.
						if (location.endsWith("." + ext)) {
							load(propertySourceLoader, location);
							break;
						}
					}
				}
			}
		}

		return new StandardEnvironment() {
			@Override
			protected void customizePropertySources(MutablePropertySources propertySources) {
				// Calling super first registers system properties and environment variables ahead
				// of every file source added below, so they take precedence over them.
				super.customizePropertySources(propertySources);
				for (final PropertySource<?> propertySource : SpringBootPropertiesLoader.this.propertySources) {
					propertySources.addLast(propertySource);
				}
			}
		};
	}

	private void load(PropertySourceLoader propertiesLoader, String location) {
		final Resource resource = resourceLoader.getResource(location);
		// Missing files are skipped without error; only an IOException while reading an existing
		// file stops loading.
		if (resource != null && resource.exists()) {
			// The local name shadows the field, e.g. "applicationConfig:
			// [classpath:/defaults.yml]".
			String name = "applicationConfig: [" + location + "]";
			try {
				// A loader may return several sources for one file, such as one per YAML document,
				// and all are added in the order returned.
				propertySources.addAll(propertiesLoader.load(name, resource));
			} catch (IOException e) {
				throw new RuntimeException("Spring properties loading error", e);
			}
		}
	}
}
