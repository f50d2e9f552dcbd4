package ru.ralvotec.rest.spring;

import com.fasterxml.jackson.databind.Module;

/**
 * Provider of a Jackson JSON-processor module to register.
 */
public interface JacksonModuleProvider {
  /**
   * Get registered JSON-processor module
   */
  public Module getModule();
}
