package ru.ralvotec.abi.common.gwt.client.util;

/**
 * Вспомогательные методы для работы с классами.
 * 
 */
public class ClassUtils {

    /**
     * Выдает простое имя для переданного экземпляра или класса.
     * 
     * @param obj
     *            Объект, для которого нужно вернуть имя
     * @return Простое имя класса (без пакета).
     */
    public static String getSimpleName(final Object obj) {
        // Null input returns the text "null" rather than throwing.
        if (obj == null) {
            return "null";
        }

        Class<?> cls = null;
        // A Class argument is named directly, so getSimpleName(Foo.class) and getSimpleName(new
        // Foo()) both give "Foo".
        if (obj instanceof Class) {
            cls = (Class<?>) obj;
        } else {
            cls = obj.getClass();
        }

        String className = cls.getName();

        int idx = className.lastIndexOf(".");
        // A class with no package has no dot, so its full name is returned unchanged.
        if (idx == -1) {
            return className;
        }

        // For "a.b.Outer$Inner" this returns "Outer$Inner", because only dots are stripped.
        return className.substring(idx + 1);
    }
}
