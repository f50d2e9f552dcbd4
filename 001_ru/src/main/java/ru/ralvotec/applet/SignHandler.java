package ru.ralvotec.applet;

/**
 * Соответствие обработчика событий подписи для аплета {@link SignEvent}
 *
 */
public interface SignHandler {

    /**
     * Событие подписи аплета.
     *
     * @param e - событие подписи аплета
     */
    void onSignEvent(SignEvent e);
}
