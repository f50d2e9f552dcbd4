package com.google.gwt.dev.resource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Compatibility stand-in for GWT's own ResourceOracle interface (gwt-dev), not a new API: the same five methods,
 * plus getResourceMap(), which GXT 3.1.1's XTemplatesGenerator still calls to find a template file
 * (@XTemplate(source = ...)) and which GWT 2.7+ no longer has. It must come before gwt-dev on the GWT
 * compiler's class path.
 */
public interface ResourceOracle {

  void clear();

  Set<String> getPathNames();

  Resource getResource(String pathName);

  InputStream getResourceAsStream(String pathName);

  Set<Resource> getResources();

  /**
   * Every resource by its path name.
   */
  default Map<String, Resource> getResourceMap() {
    Map<String, Resource> map = new HashMap<>();
    for (Resource resource : getResources()) {
      map.put(resource.getPath(), resource);
    }
    return map;
  }
}
