package ru.ralvotec.abi.workspace.gwt.client.services;

/**
 * Сервис для обороботки разных исключений
 */
public interface ExceptionService {
  /**
   * Обработчик исключений
   * 
   */
  public interface ExceptionHandler {
    /**
     * Признак, что исключение принято обработчиком
     * @param t исключение
     * @return признак, что исключение принято обработчиком
     */
    public boolean accept(Throwable t);
    /**
     * Обработчик исключений. Сообщение показывается пользователю, если {@link ExceptionInfo#message} не <code>null</code>
     * @param t исключение
     * @return {@link ExceptionInfo} с подниформацией для пользователя или null, если исключение не обработано
     */
    public ExceptionInfo handle(Throwable t);
  }
  /**
   * Регистрация обработчика исключений.
   * Обработчики исключений обрабатываются в порядке регистрации. По завершению обработки создается информационное сообщение или отчет о ошибке.
   * @param handler регистрируемый обработчик исключений. Не null
   */
  public void register(final ExceptionHandler handler);
  /**
   * Убрать обработчик исключений
   * @param handler удаляемый обработчик
   */
  public void unregister(final ExceptionHandler handler);
  /**
   * Обработка исключений. Сообщение показывается пользователю, если {@link ExceptionInfo#message} не <code>null</code>
   * @param t исключение
   * @return {@link ExceptionInfo} с подниформацией для пользователя
   */
  public ExceptionInfo handle(final Throwable t);
}
