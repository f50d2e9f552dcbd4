package ru.ZalteVio.JCP.tools;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Вызов метода без параметров как задачи: статического - напрямую, иначе - на новом
 * экземпляре его класса. Ошибки передаются тестеру.
 */
class MethodRunnable implements Runnable {

    private final PerformanceTester tester;
    private final Method method;

    MethodRunnable(PerformanceTester tester, Method method) {
        this.tester = tester;
        this.method = method;
        method.setAccessible(true);
    }

    public void run() {
        try {
            Object target = Modifier.isStatic(method.getModifiers())
                ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
            method.invoke(target);
        } catch (Exception e) {
            tester.logException(e);
        }
    }
}
