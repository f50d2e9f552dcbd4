package ru.ralvotec.abi.common.gwt.client.core;

/**
 * Окна и всплывающие панели, регистрируемые в менеджере окон GXT вручную.
 */
public final class CustomWindowManager {

  /**
   * Виджет, который показывается во всплывающей панели и регистрируется в менеджере окон, чтобы
   * выводиться поверх остальных окон.
   */
  public interface IsWindowManagedWidget {
  }

  private CustomWindowManager() {
  }
}
