package ru.ralvotec.workspace.boot.app;

import java.util.List;

/**
 * Интерфейс для модификации списка static-resources-locations.
 */
public interface StaticResourcesLocationsCustomizer {
  /**
   * Implementations may add, remove or reorder entries in the given list in place.
   */
  void customize(List<String> classpathLocations);
}
