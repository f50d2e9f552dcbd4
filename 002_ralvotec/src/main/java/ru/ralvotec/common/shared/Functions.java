package ru.ralvotec.common.shared;

import java.util.function.Consumer;

/**
 * Утилитные функции для работы с java.util.function.
 */
public final class Functions {

  /**
   * Запрет на создание экземпляр класса.
   */
  private Functions() {
  }

  /**
   * Пустая функция потребителя.
   *
   * @param <T> тип аргумента.
   *
   * @return функция потребителя
   */
  public static <T> Consumer<T> noOpConsumer() {
    // Each call returns a consumer that ignores its argument, for places that need a non-null
    // callback.
    return e -> {};
  }

}
