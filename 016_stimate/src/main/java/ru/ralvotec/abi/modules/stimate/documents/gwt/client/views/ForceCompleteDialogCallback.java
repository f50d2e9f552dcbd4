package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

/**
 * Колбек принудительного завершения диалога
 * 
 */
public interface ForceCompleteDialogCallback {

    /** Вызывается для принудительного завершения диалога */
    void onForceCompleteDialog();

    /** Интерфейс поддержки пробрасывания колбеков через иерархию клиентских разнотипных вьюшек */
    public interface HasForceCompleteDialogCallback {
        /**
         * Lets a parent view pass the callback down to child views of differing types.
         */
        void setForceCompleteDialogCallback(ForceCompleteDialogCallback onForceCompleteDialog);
    }
}
