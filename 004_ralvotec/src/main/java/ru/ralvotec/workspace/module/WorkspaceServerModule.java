package ru.ralvotec.workspace.module;

/**
 * Определение серверного модуля.
 * <p>
 * Главное требование к {@link WorkspaceServerModule} - потокобезопасность.
 */
public interface WorkspaceServerModule {

  /**
   * Must be unique across all module beans; the manager refuses to start on a duplicate id.
   */
  String getId();
}
