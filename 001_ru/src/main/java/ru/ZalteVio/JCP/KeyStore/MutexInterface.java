package ru.ZalteVio.JCP.KeyStore;

/**
 * Взаимоисключающая блокировка.
 */
public interface MutexInterface {

    /** Ждёт освобождения и захватывает блокировку. */
    void lock() throws Exception;

    /** Захватывает блокировку, если она свободна. @return захвачена ли */
    boolean tryLock() throws Exception;

    void unlock() throws Exception;

    /** То же, что unlock, без исключений (для блока finally). */
    void unlockFinally();
}
