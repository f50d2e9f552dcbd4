package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

/**
 * Интерфейс для реализации локального подтверждения/отмены всех сделанных изменений.
 */
public interface UpdatesPengingsAware {
    /**
     * Applies all pending local changes.
     */
    void commitPendings();
    /**
     * Discards all pending local changes.
     */
    void cancelPendings();
}
