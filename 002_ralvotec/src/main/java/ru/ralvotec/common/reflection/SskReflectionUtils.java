package ru.ralvotec.common.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.springframework.util.ClassUtils;

/**
 * Reflection helpers.
 */
public final class SskReflectionUtils {

    private SskReflectionUtils() {
    }

    /**
     * True for primitive types and their wrappers (int, Integer, boolean, Boolean...).
     */
    public static boolean isPrimitive(final Class<?> type) {
        return ClassUtils.isPrimitiveOrWrapper(type);
    }

    /**
     * Creates an instance through the no-argument constructor, which may be non-public. Failures
     * are rethrown unchecked.
     */
    public static <T> T newInstance(final Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }
}
