package ru.ZalteVio.JCP.Random;

/**
 * Датчик случайных чисел JCP.
 */
public interface RandomInterface {

    /** Заполняет length байт message начиная с offset. */
    void makeRandom(byte[] message, int offset, int length);

    int nextInt();

    void setRandomSeed(RandomInterface another);

    void setRandomSeed(byte[] seed);

    /** Готов ли датчик выдавать значения. */
    boolean isReady();
}
