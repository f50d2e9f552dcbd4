package ru.ZalteVio.JCP.Random;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;

/**
 * Биологический датчик: случайные байты из моментов действий пользователя.
 * Пока идёт сбор, нить EntropyCounter непрерывно увеличивает счётчик; при каждом событии
 * берутся младшие биты счётчика. Без графической среды событиями служат отсчёты таймера.
 */
public abstract class AbstractBioRandom {

    /** Идёт ли сбор. */
    volatile boolean collecting = false;
    /** Блокировка счётчика. */
    final Object lock = new Object();
    /** Счётчик нити EntropyCounter. */
    long counter = 0;

    private final ByteArrayOutputStream collected = new ByteArrayOutputStream();
    private int needed;

    /** Датчик для текущей среды: окно ввода или (без графики) таймер. */
    public static AbstractBioRandom getBioRandomObject() {
        return GraphicsEnvironment.isHeadless() ? new TimerBioRandom() : new BioRandomFrame();
    }

    /**
     * @param length число байт
     * @return собранные байты
     * @throws RandomRefuseException если сбор прерван.
     */
    public byte[] getBioRandom(int length) {
        synchronized (collected) {
            collected.reset();
        }
        needed = length;
        Thread counterThread = new Thread(new EntropyCounter(this));
        counterThread.setDaemon(true);
        collecting = true;
        counterThread.start();
        try {
            collect();
        } finally {
            synchronized (lock) {
                collecting = false;
            }
        }
        synchronized (collected) {
            if (collected.size() < length) {
                throw new RandomRefuseException();
            }
            return java.util.Arrays.copyOf(collected.toByteArray(), length);
        }
    }

    /** Событие пользователя: добавляет байт из счётчика. @return собрано ли всё */
    protected boolean event() {
        long c;
        synchronized (lock) {
            c = counter;
        }
        synchronized (collected) {
            collected.write((int) (c ^ (c >>> 8) ^ System.nanoTime()));
            return collected.size() >= needed;
        }
    }

    /** Доля собранного, от 0 до 1. */
    protected double progress() {
        synchronized (collected) {
            return needed == 0 ? 1 : Math.min(1.0, collected.size() / (double) needed);
        }
    }

    /** Собирает события, пока event() не вернёт true или сбор не прервут. */
    protected abstract void collect();

    /** Без графической среды: события - отсчёты таймера через неравные промежутки. */
    private static final class TimerBioRandom extends AbstractBioRandom {
        @Override
        protected void collect() {
            try {
                do {
                    Thread.sleep(1 + (System.nanoTime() & 3));
                } while (!event());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
