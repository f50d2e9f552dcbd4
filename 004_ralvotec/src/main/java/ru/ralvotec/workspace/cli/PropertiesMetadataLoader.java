/*
 * Collects property descriptions from every META-INF/spring-configuration-metadata.json visible to
 * the thread's context class loader. load walks each matching resource, and process parses it and
 * reads its "properties" array. createPropertyInfo then turns each entry into a PropertyInfo
 * holding a name, an optional description and an optional default value. Any I/O or JSON error is
 * rethrown as WorkspaceCommandLineException, ending the whole load.
 */
package ru.ralvotec.workspace.cli;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.cli.WorkspaceCommandLineException;

final class PropertiesMetadataLoader {

	/**
	 * Load PropertyInfo from "META-INF/spring-configuration-metadata.json" file inside of jar's
	 */
	List<PropertyInfo> load() {

		final JsonParser parser = new JsonParser();
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		Enumeration<URL> resources;
		try {
			// Yields one URL per jar or directory that contains the file, so the entries from all
			// of them are merged.
			resources = classLoader.getResources("META-INF/spring-configuration-metadata.json");
		} catch (IOException e) {
			throw new WorkspaceCommandLineException(e);
		}

		// Entries follow the enumeration order, and the same name appears more than once when
		// several files declare it.
		List<PropertyInfo> properties = new ArrayList<>();

		while (resources.hasMoreElements()) {

			URL resource = resources.nextElement();
			process(parser, properties, resource);

		}

		return properties;
	}

	private void process(final JsonParser parser, List<PropertyInfo> properties, URL resource) {
		// try-with-resources closes the reader, and with it the stream, on both success and error.
		try (final InputStreamReader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
			// getAsJsonObject throws IllegalStateException if the top-level value is not an
			// object, and that exception is not among the caught types.
			final JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
			// A file without a "properties" key adds nothing.
			if (jsonObject.has("properties")) {
				jsonObject.get("properties").getAsJsonArray().forEach(jsonElement -> {
					properties.add(createPropertyInfo(jsonElement.getAsJsonObject()));
				});
			}
		} catch (JsonIOException | JsonSyntaxException | IOException ex) {
			throw new WorkspaceCommandLineException(ex);
		} 
	}

	private PropertyInfo createPropertyInfo(JsonObject propertyObject) { 
		// we can relay on existance of the property information
		PropertyInfo property = new PropertyInfo(propertyObject.get("name").getAsString());
		if (propertyObject.has("description")) {
			property.description = propertyObject.get("description").getAsString();
		}
		if (propertyObject.has("defaultValue")) {
			// toString keeps the JSON form, so a string default keeps its quotes (for example
			// "abc" with the quote marks), while numbers and booleans print bare.
			property.defaultValue = propertyObject.get("defaultValue").toString();
		}
		return property;
	}

	/**
	 * Equality and hashing use only the name, so entries with the same name from different files
	 * compare equal even when their descriptions differ.
	 */
	static class PropertyInfo {
		private final String name;
		/**
		 * Stays null when the metadata entry has no description; defaultValue below behaves the
		 * same way.
		 */
		private String description;
		private String defaultValue;

		PropertyInfo(String name) {
			// A null name fails here with a NullPointerException.
			Preconditions.checkNotNull(name);
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PropertyInfo))
				return false;
			PropertyInfo other = (PropertyInfo) obj;
			return Objects.equals(name, other.name);
		}

		@Override
		public String toString() {
			return "PropertyInfo [name=" + name + "]";
		}

	}
}
