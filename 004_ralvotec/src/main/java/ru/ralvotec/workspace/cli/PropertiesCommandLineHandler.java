/*
 * Command "properties" (short "p") that loads every Spring configuration metadata property found
 * on the classpath. It keeps those whose name or description contains the optional filter,
 * ignoring case, sorts them by name and prints each one with its description.
 */
package ru.ralvotec.workspace.cli;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.annotation.Command;
import ru.ralvotec.workspace.cli.PropertiesMetadataLoader.PropertyInfo;

@Command(name = "properties", shortName = "p", description = "show properties defined in spring properties metadata", argName = "filter", argIsOptional = true)

public class PropertiesCommandLineHandler {

	public void run(Params params) {

		final PropertiesMetadataLoader propertiesMetadataLoader = new PropertiesMetadataLoader();
		List<PropertyInfo> properties = propertiesMetadataLoader.load();

		String filter = params.get("filter");

		// Without a filter every property is listed, and a null description never matches a
		// filter.
		if (filter != null) {
			properties = properties.stream().filter(p -> {
				if (p.getName().toLowerCase().contains(filter.toLowerCase())) {
					return true;
				}
				if ((p.getDescription() != null) && p.getDescription().toLowerCase().contains(filter.toLowerCase())) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		}

		Collections.sort(properties, Comparator.comparing(PropertiesMetadataLoader.PropertyInfo::getName));

		for (PropertyInfo propertyInfo : properties) {
			final String name = propertyInfo.getName();
			String description = propertyInfo.getDescription();

			if (!Strings.isNullOrEmpty(description)) {
				// Each newline is followed by max(42, name length + 2) spaces: a 10-character name
				// gives 42 spaces, and a 50-character name gives 52.
				description = description.replaceAll("\n",
						String.format("\n%" + Math.max(42, name.length() + 2) + "s", " "));
			} else {
				// An empty or null description is printed as a placeholder text instead.
				description = "No description";
			}

			// Names shorter than 40 characters are padded to 40. The trailing \n plus println
			// leave a blank line between entries.
			System.out.println(String.format("%-40s - %s\n", name, description));
		}
	}
}
