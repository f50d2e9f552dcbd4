package ru.ZalteVio.CAdES.policy;

/**
 * <p>Это параметры для повтора запросов на сервер штампов времени.</p>
 */

final class RetryPolicy {

    // Количество повторных запросов на сервер.
    private int maxRetries = 11;

    // Получение максимального количества повторных запросов на сервер.
    public final int getMaxRetries() {
        // Default is 11 unless changed through the setter.
        return maxRetries;
    }

    // Установка максимального количества повторных запросов на сервер.
    public final void setMaxRetries(int maxRetries) {
        // No range check is made, so zero or negative values are stored as given.
        this.maxRetries = maxRetries;
    }
}
