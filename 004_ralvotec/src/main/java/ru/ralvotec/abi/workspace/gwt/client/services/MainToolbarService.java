package ru.ralvotec.abi.workspace.gwt.client.services;

import java.util.List;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

/**
 * Сервис главной панели инструментов
 */
public interface MainToolbarService {
  /**
   * Добавить пункты навигационной модели в линейку быстрого доступа
   * @param navigationModel модель для слияния
   */
  public void add(final List<NavigationItem> navigationModel);
  /**
   * Убрать элементы навигационной модели, добавленные в панель быстрого доступа
   * @param navigationItems эдементы навигационной модели для удаления
   */
  public void remove(final List<NavigationItem> navigationItems);
}
