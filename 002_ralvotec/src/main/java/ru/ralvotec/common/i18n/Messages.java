package ru.ralvotec.common.i18n;

/**
 * Базовый интерфейс для описания классов с сообщениями системы.
 *
 */
public interface Messages {
  
  /**
   * Получить текст сообщения по ключу.
   * @param key - ключ для сообщения
   * @param args - аргументы, используемые в качестве параметров для метода {@link String#format} 
   * @return обработанное с помощью {@link String#format} сообщение
   */
  public String get(String key, Object...args);
  
}
