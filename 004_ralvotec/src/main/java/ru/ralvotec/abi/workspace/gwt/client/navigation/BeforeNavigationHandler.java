package ru.ralvotec.abi.workspace.gwt.client.navigation;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Handlers are checked in the order they were added; only the first one whose accept() returns
 * true is called.
 */
public interface BeforeNavigationHandler {

    /**
     * Признак привязки обработчика к {@code token}-у
     *
     * @param token токен
     * @return true - данный обработчик дожен быть вызван при открытии
     * указанного id, false - в противном случае
     */
    boolean accept(Token token);

    /**
     * Обработка {@code token}-а на возможность его открытия.
     *
     * @param token    токен
     * @param callback результат: {@code onSuccess} - открытие возможно,
     *                 {@code onFailure} - открытие запрещено
     */
    void handle(Token token, AsyncCallback<Void> callback);
}
