package ru.ZalteVio.JCP.Random;

/**
 * Датчик случайных чисел отказал (нет данных или не прошёл проверку).
 */
public class RandomRefuseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RandomRefuseException() {
        super("Random number generator refused");
    }
}
