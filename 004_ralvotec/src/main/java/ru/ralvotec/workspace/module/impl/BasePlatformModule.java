/*
 * Abstract base for server modules whose toString gives the simple class name and id, for example
 * Sample[x].
 */
package ru.ralvotec.workspace.module.impl;

import ru.ralvotec.workspace.module.WorkspaceServerModule;

/**
 * Базовый класс серверного модуля платформы.
 */
public abstract class BasePlatformModule implements WorkspaceServerModule {

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getId() + "]";
  }
}
