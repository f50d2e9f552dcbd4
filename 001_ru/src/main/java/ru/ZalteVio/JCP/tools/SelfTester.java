package ru.ZalteVio.JCP.tools;

import java.security.CodeSource;
import java.util.Objects;

/**
 * Проверка, что класс спецификации ключа принадлежит криптопровайдеру: загружен
 * тем же загрузчиком и из того же источника, что и сам провайдер.
 */
public final class SelfTester {

    private SelfTester() {
    }

    /**
     * @throws SecurityException для класса, подменённого вне провайдера.
     */
    public static void checkClass(Class cls) {
        if (!cls.getName().startsWith("ru.ZalteVio.")
                || cls.getClassLoader() != SelfTester.class.getClassLoader()
                || !Objects.equals(location(cls), location(SelfTester.class))) {
            SecurityException e = new SecurityException("Class is not a part of the provider: " + cls.getName());
            JCPLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    private static String location(Class cls) {
        CodeSource cs = cls.getProtectionDomain().getCodeSource();
        return cs == null || cs.getLocation() == null ? null : cs.getLocation().toString();
    }
}
