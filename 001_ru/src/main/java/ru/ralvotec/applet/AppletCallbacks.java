package ru.ralvotec.applet;

import java.applet.Applet;
import java.lang.reflect.Method;

/**
 * Вызов JavaScript-функций страницы, на которой размещён аплет.
 * Имя функции для события задаётся параметром аплета "&lt;событие&gt;Callback"
 * (например, signCallback, startedCallback); функция получает значение события.
 */
public class AppletCallbacks {

    /**
     * Вызывает JavaScript-функцию, назначенную событию.
     * Если параметр не задан или аплет запущен вне браузера (нет моста JavaScript),
     * вызов не выполняется.
     *
     * @param applet - аплет
     * @param event  - имя события
     * @param value  - значение, передаваемое функции
     */
    public static void call(Applet applet, String event, String value) {
        String function = applet.getParameter(event + "Callback");
        if (function == null || function.isEmpty()) {
            System.out.println("Для события [" + event + "] не задана JavaScript-функция.");
            return;
        }
        try {
            // мост JavaScript предоставляет браузерный модуль Java, поэтому он ищется во время работы
            Class<?> jsObject = Class.forName("netscape.javascript.JSObject");
            Method getWindow = jsObject.getMethod("getWindow", Applet.class);
            Object window = getWindow.invoke(null, applet);
            jsObject.getMethod("call", String.class, Object[].class)
                    .invoke(window, function, new Object[]{value});
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("Не удалось вызвать JavaScript-функцию [" + function + "]: " + e);
        }
    }
}
