package ru.ralvotec.common.shared;

/**
 * Абстракция вызываемого обработчика с входным аргументом.
 *
 * @param <T> тип аргумента.
 */
public interface Invokable<T> {

  /**
   * Обработать входной аргумент.
   *
   * @param arg аргумент для обработки.
   */
  void invoke(T arg);

}
