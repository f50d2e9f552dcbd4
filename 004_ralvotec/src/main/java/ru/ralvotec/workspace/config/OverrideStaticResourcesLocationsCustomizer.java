/*
 * Puts an overrides/web directory, resolved against the working directory, at the front of the
 * static resource locations so it is searched first. Nothing changes when the directory does not
 * exist.
 */
package ru.ralvotec.workspace.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import ru.ralvotec.workspace.boot.app.StaticResourcesLocationsCustomizer;
import ru.ralvotec.workspace.boot.app.WorkspaceSpringBootAppException;

class OverrideStaticResourcesLocationsCustomizer implements StaticResourcesLocationsCustomizer {
  @Override
  public void customize(List<String> locations) {
    final File overridesPath = Paths.get(".", "overrides/web").toFile();
    if (!overridesPath.exists()) {
      return;
    }
    try {
      // The trailing separator marks the location as a directory. getCanonicalPath may throw
      // IOException, which is rethrown wrapped in the application's exception.
      locations.add(0, "file:" + overridesPath.getCanonicalPath() + File.separator);
    } catch (IOException e) {
      throw new WorkspaceSpringBootAppException("Cannot add static resources override path", e);
    }
  }
}
